package com.fendatro.smartconnect;

// The SDK's exception, thrown by the SolleVel facade and its managers. Unchecked: callers catch it
// around calls that do not declare it.
public class SMCException extends RuntimeException
{

    public SMCException(String message)
    {
        super(message);
    }
}
