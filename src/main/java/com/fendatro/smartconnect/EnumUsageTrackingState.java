/*
 * Usage tracking is either enabled or waiting on usage-access or phone-state permission.
 */
package com.fendatro.smartconnect;

public enum EnumUsageTrackingState
{
  ENABLED,
  USAGE_PERMISSION_REQUIRED,
  PHONE_STATE_PERMISSION_REQUIRED;
  
  private EnumUsageTrackingState() {}
}
