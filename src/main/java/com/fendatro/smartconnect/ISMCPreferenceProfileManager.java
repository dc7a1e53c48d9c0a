package com.fendatro.smartconnect;

import java.util.ArrayList;

// Stands in for the SDK's preference profile manager interface (implemented by app.provision.ProfileManager).
public interface ISMCPreferenceProfileManager
{
  public boolean setActive(ISMCPreferenceProfile profile);

  public ISMCPreferenceProfile getActive();

  public boolean getAllowModifyFlag();

  public ArrayList<ISMCPreferenceProfile> getPreferenceProfiles();
}
