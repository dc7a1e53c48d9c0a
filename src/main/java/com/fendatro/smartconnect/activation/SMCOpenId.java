package com.fendatro.smartconnect.activation;

/**
 * A wrapper class which contains identifier token.
 */
public class SMCOpenId extends SMCActivationData
{
  public final String mOpenIdToken;

  /**
   * Constructs SMCOpenId
   */
  public SMCOpenId(String openIdToken)
  {
    // Stored as given. A null token reaches activation unchanged.
    mOpenIdToken = openIdToken;
  }

  /**
   * Returns the identifier token
   * 
   * @return String The identifier token
   */
  public String getOpenIdToken()
  {
    return mOpenIdToken;
  }

}
