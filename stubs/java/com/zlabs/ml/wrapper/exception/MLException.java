// Stand-in for the ML library's checked exception (com.zlabs.ml wrapper).
package com.zlabs.ml.wrapper.exception;

public class MLException extends Exception
{
    public MLException(String message)
    {
        super(message);
    }

    public MLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
