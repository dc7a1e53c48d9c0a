/*
 * Groups the server response data into a user profile and an error response, both created along
 * with each AcaResponse. Every String field starts as "", so the getters return "" rather than
 * null until a value is set. The setters ignore null, so passing null keeps the previous value.
 * Both inner classes are non-static, so each needs an enclosing AcaResponse instance.
 */
package aca.registration;

/**
 * AcaResponse entity class, with inner classes
 * representing the responses from Server
 */
public class AcaResponse {

  /**
   * Profile details from the server; activationState records which request type applies and starts
   * as Undefined.
   */
  public class AcaUserProfile {

    public String lang = "";
    public String firstName = "";
    public String lastName = "";
    public String phoneNumber = "";
    public String deviceId = "";
    public String guid = "";
    public String activationCode = "";
    public String sessionId = "";
    public String region = "";
    public String locale = "";
    public String profileid = "";
    public String customerid = "";
    public String accountType = "";
    public String emailaddress = "";
    public String dialerId = "";
    public AcaRequestType activationState = AcaRequestType.Undefined;

    public String getCustomerid() {
      return customerid;
    }

    public String getDialerId() {
      return dialerId;
    }

    public String getEmailaddress() {
      return emailaddress;
    }

    public String getGuid() {
      return guid;
    }

    public String getProfileid() {
      return profileid;
    }

    /**
     * This setter and the other setters keep the current value when given null, so a profile field
     * never becomes null through a setter.
     */
    public void setCustomerid(String customerid) {
      if (customerid != null) {
        this.customerid = customerid;
      }
    }

    public void setGuid(String guid) {
      if (guid != null) {
        this.guid = guid;
      }
    }

    public void setLang(String lang) {
      if (lang != null) {
        this.lang = lang;
      }
    }

    public void setProfileid(String profileid) {
      if (profileid != null) {
        this.profileid = profileid;
      }
    }
  }

  /**
   * Error details from a response; the HTTP code is stored as a String, not an int.
   */
  public class AcaErrorResponse {

    public String httpResponseCode = "";
    public String error = "";
    public String errorDescription = "";
    public String errorSource = "";
    public String errorDetail = "";

    public String getError() {
      return error;
    }

    public String getHttpResponseCode() {
      return httpResponseCode;
    }

    public void setHttpResponseCode(String httpResponseCode) {
      if (httpResponseCode != null) {
        this.httpResponseCode = httpResponseCode;
      }
    }
  }

  /**
   * Both parts are created eagerly, so callers can read them without a null check.
   */
  public AcaUserProfile profile = new AcaUserProfile();
  public AcaErrorResponse errorResponse = new AcaErrorResponse();
}
