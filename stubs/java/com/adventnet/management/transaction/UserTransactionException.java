// Stand-in for the WebNMS platform exception UserTransactionException.
package com.adventnet.management.transaction;

public class UserTransactionException extends Exception
{
    public UserTransactionException(String message)
    {
        super(message);
    }
}
