package com.me.apm.core.actions.traps;

/** The JSON views of a trap action. */
public class TrapActionView
{
    public interface Global
    {
    }
}
