// Stand-in for the WebNMS platform's NmsUtil: product home, registered APIs and shared platform state.
package com.adventnet.nms.util;

public class NmsUtil
{
}
