package com.fendatro.smartconnect.activation;

// Stands in for the SDK's common base of the data handed to an activation (openId, OAuth, voucher).
public abstract class SMCActivationData
{
}
