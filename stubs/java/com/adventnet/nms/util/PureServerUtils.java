// Stand-in for the WebNMS platform's PureServerUtils. This server runs without a standby back end, so there is no
// in-process session state to back up for a fail-over.
package com.adventnet.nms.util;

public class PureServerUtils
{
    public static void backUpInProcess_Session()
    {
    }
}
