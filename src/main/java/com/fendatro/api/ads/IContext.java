package com.fendatro.api.ads;

// Stands in for the SDK's wrapper that hands a host's context to IpassAdvertisingIdClient.getInstance.
public interface IContext
{
  public Object getContext();
}
