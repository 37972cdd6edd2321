// Stand-in for the licence reader: no licence ships, so it always answers "no licence" (free edition); it never grants.
package com.adventnet.tools.prevalent;

public class Wield
{
}
