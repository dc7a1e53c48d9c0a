package com.fendatro.smartconnect;

// Stands in for the SDK's hotspot rating interface (implemented by SMCRatingManager).
public interface ISMCRating
{
  public void submit(EnumHotspotRating rating);
}
