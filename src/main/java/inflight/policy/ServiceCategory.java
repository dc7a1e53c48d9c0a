package inflight.policy;

/**
 * Names are matched without regard to case against the API "category" attribute.
 */
public enum ServiceCategory {
  ActivateDevice,
  ActivationState,
  AirlinePortal,
  ArchCheckURL,
  CaptchaURL,
  FlightInformation,
  PortalStatus,
  ServiceStatus,
  RoamingPortal,
  ValidateCaptchaURL,
  FalsePositiveStatus;

  // Cached result of values(), filled on first use.
  public static ServiceCategory[] cachedValues;
}
