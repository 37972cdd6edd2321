/*
 * Unchecked exception that carries an AnomalyErrorCode; its message is the code's name followed by
 * a snapshot of that code's details taken at construction.
 */
package com.calvodex.apm.anomaly;

public class AnomalyRuntimeException extends RuntimeException
{
    private final AnomalyErrorCode errorCode;

    public AnomalyRuntimeException(AnomalyErrorCode errorCode)
    {
        super(errorCode.name() + " " + errorCode.getAdditionalInfo());
        this.errorCode = errorCode;
    }

    public AnomalyRuntimeException(AnomalyErrorCode errorCode, Throwable cause)
    {
        super(errorCode.name() + " " + errorCode.getAdditionalInfo(), cause);
        this.errorCode = errorCode;
    }

    public AnomalyErrorCode getErrorCode()
    {
        return errorCode;
    }
}
