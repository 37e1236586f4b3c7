/*
 * Checked exception named in the throws clause of TransactionManager's transaction methods; its
 * four constructors simply pass their arguments to Exception's matching constructors.
 */
package com.gallabex.webpos.transaction;

public class ConnectionFailureExcpetion extends Exception
{

    public ConnectionFailureExcpetion()
    {
    }
    
    public ConnectionFailureExcpetion(String message)
    {
        super(message);
    }

    public ConnectionFailureExcpetion(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConnectionFailureExcpetion(Throwable cause)
    {
        super(cause);
    }

}
