// Stand-in for the AdventNet utilities' Queue: a first-in first-out list shared between threads.
package com.adventnet.util;

import java.util.Vector;

public class Queue extends Vector
{
    public synchronized void enQ(Object o)
    {
        addElement(o);
    }

    /** The first element, taken off the queue (null when empty). */
    public synchronized Object deQFirstElement()
    {
        if (isEmpty())
        {
            return null;
        }
        Object o = firstElement();
        removeElementAt(0);
        return o;
    }
}
