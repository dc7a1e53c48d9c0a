package com.fendatro.smartconnect;

// Stands in for the SDK's checked exception thrown by the SolleVel facade and its managers.
public class SMCException extends Exception
{

    public SMCException(String message)
    {
        super(message);
    }
}
