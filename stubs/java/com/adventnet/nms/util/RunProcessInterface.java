// Stand-in for the WebNMS platform's RunProcessInterface: a process that the platform start runs (NmsProcessesBE.conf).
package com.adventnet.nms.util;

public interface RunProcessInterface
{
    void callMain(String[] args);

    boolean isInitialized();

    void shutDown();
}
