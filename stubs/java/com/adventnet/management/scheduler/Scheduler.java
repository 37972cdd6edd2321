// Stand-in for the AdventNet management scheduler: named schedulers that run tasks at their time.
package com.adventnet.management.scheduler;

public class Scheduler
{
}
