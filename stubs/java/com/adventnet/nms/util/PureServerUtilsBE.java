// Stand-in for the WebNMS platform's PureServerUtilsBE: the back end's front-end server socket and its generic
// socket, set when MainSocketServerBE starts.
package com.adventnet.nms.util;

import java.net.ServerSocket;

import com.adventnet.nms.startnms.MainSocketServerBE;

public class PureServerUtilsBE
{
    public static MainSocketServerBE serverSocketBE;
    public static ServerSocket genericServerSocketBE;
}
