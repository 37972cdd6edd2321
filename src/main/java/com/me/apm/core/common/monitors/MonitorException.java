package com.me.apm.core.common.monitors;

import com.me.apm.core.common.monitors.response.MonitorErrorCode;

/** A failure of the monitors layer, with its error code and the details the code set on it. */
public class MonitorException extends RuntimeException
{
    private final MonitorErrorCode errorCode;

    public MonitorException(MonitorErrorCode errorCode)
    {
        super(errorCode.name() + " " + errorCode.getInfo());
        this.errorCode = errorCode;
    }

    public MonitorException(MonitorErrorCode errorCode, Throwable cause)
    {
        super(errorCode.name() + " " + errorCode.getInfo(), cause);
        this.errorCode = errorCode;
    }

    public MonitorErrorCode getErrorCode()
    {
        return errorCode;
    }
}
