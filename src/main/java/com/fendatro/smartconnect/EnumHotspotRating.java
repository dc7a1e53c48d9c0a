/*
 * A hotspot rating with only two values, Zero and One, and no attached data.
 */
package com.fendatro.smartconnect;

public enum EnumHotspotRating
{
  Zero,
  One;
  
  private EnumHotspotRating() {}
}
