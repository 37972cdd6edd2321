package com.adventnet.appmanager.server.discovery.ADM;

import java.util.Properties;

/** Reads a host's connections and processes over one protocol and stores its connections in ADMDISCOVERYINFO. */
public interface DeviceProtocolListener
{
    Properties addForeignHostDetailsToDB(Properties credProps);
}
