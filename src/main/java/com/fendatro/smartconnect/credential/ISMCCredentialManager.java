package com.fendatro.smartconnect.credential;

// Stands in for the SDK's credential manager interface (implemented by app.provision.CredentialManager).
public interface ISMCCredentialManager
{
  public String getActivationEmail();

  public String getUserName();

  public void setDefaultCredentials(SMCCredential credential);
}
