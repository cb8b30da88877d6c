package com.bradero.ghsdk.reflection;

/**
 * Checked exception of the reflection helpers, made from a message or from the exception caught.
 */
public class ReflException extends Exception
{
    public ReflException(String message)
    {
        super(message);
    }

    public ReflException(Throwable cause)
    {
        super(cause);
    }
}
