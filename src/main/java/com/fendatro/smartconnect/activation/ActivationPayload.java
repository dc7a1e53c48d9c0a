/*
 * Mutable container pairing the request fields of an activation call with the response fields that
 * come back. The constructor creates one RequestParams and one ResponseParams. Each string field
 * starts as "" and the request type as Undefined. Most setters skip null, so values read through
 * getters stay non-null. The exceptions are the response timestamp and username, whose setters
 * store whatever they receive.
 */
package com.fendatro.smartconnect.activation;

import aca.registration.AcaRequestType;

/*
 * This class is a wrapper, which contains the request and response parameters of ACA.
 */
public class ActivationPayload {

  public ActivationPayload.RequestParams mRequestParams;
  public ResponseParams mResponseParams;

  /**
   * Non-static inner class, so creating one outside this file needs an enclosing instance, as in
   * payload.new RequestParams().
   */
  public class RequestParams {

    /*
     * Language(culture) settings for activation request(client)
     * Client/OS/platform identification
     */
    public String lang;
    public String targetplatform;
    public String targetclass;
    public String productname;
    public String productversion;
    public String guid;
    public String manufacturer;
    public String model;

    public String username;
    /**
     * Kept as a string like every other request field; nothing here converts it.
     */
    public String passwordpresent;
    public String profileid;
    public String customerid;

    public String timestamp;
    public String emailaddress;
    /**
     * Defaults to AcaRequestType.Undefined rather than null.
     */
    public AcaRequestType requestType;

    /**
     * Gives every field a non-null default. The fields are public, so direct assignment can still
     * bypass both these defaults and the setters' null checks.
     */
    public RequestParams() {

      lang = "";
      targetplatform = "";
      targetclass = "";
      productname = "";
      productversion = "";
      guid = "";
      manufacturer = "";
      model = "";
      username = "";
      passwordpresent = "";
      profileid = "";
      customerid = "";
      timestamp = "";
      emailaddress = "";
      requestType = AcaRequestType.Undefined;
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Request Parameter Getters
    //
    // /////////////////////////////////////////////////////////////////////////

    public String getLang() {
      return lang;
    }

    public String getTargetplatform() {
      return targetplatform;
    }

    public String getTargetclass() {
      return targetclass;
    }

    public String getProductname() {
      return productname;
    }

    public String getProductversion() {
      return productversion;
    }

    public String getGuid() {
      return guid;
    }

    public String getManufacturer() {
      return manufacturer;
    }

    public String getModel() {
      return model;
    }

    public String getUsername() {
      return username;
    }

    public String getPasswordpresent() {
      return passwordpresent;
    }

    public String getProfileid() {
      return profileid;
    }

    public String getCustomerid() {
      return customerid;
    }

    public String getTimestamp() {
      return timestamp;
    }

    public String getEmailaddress() {
      return emailaddress;
    }

    public AcaRequestType getRequestType() {
      return requestType;
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Request Parameter Setters
    //
    // /////////////////////////////////////////////////////////////////////////

    public void setLang(String lang) {
      // Null is ignored and the previous value stays, so passing null cannot clear a field; only a
      // non-null value such as "" replaces it.
      if (lang != null)
        this.lang = lang;
    }

    public void setTargetplatform(String targetplatform) {
      if (targetplatform != null)
        this.targetplatform = targetplatform;
    }

    public void setTargetclass(String targetclass) {
      if (targetclass != null)
        this.targetclass = targetclass;
    }

    public void setProductname(String productname) {
      if (productname != null)
        this.productname = productname;
    }

    public void setProductversion(String productversion) {
      if (productversion != null)
        this.productversion = productversion;
    }

    public void setGuid(String guid) {
      if (guid != null)
        this.guid = guid;
    }

    public void setManufacturer(String manufacturer) {
      if (manufacturer != null)
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
      if (model != null)
        this.model = model;
    }

    public void setUsername(String username) {
      if (username != null)
        this.username = username;
    }

    public void setPasswordpresent(String passwordpresent) {
      if (passwordpresent != null)
        this.passwordpresent = passwordpresent;
    }

    public void setProfileid(String profileid) {
      if (profileid != null)
        this.profileid = profileid;
    }

    public void setCustomerid(String customerid) {
      if (customerid != null)
        this.customerid = customerid;
    }

    public void setTimestamp(String timestamp) {
      if (timestamp != null)
        this.timestamp = timestamp;
    }

    public void setEmailaddress(String emailaddress) {
      if (emailaddress != null)
        this.emailaddress = emailaddress;
    }

    public void setRequestType(AcaRequestType requestType) {
      // Same rule for the type: null leaves the current request type in place.
      if (requestType != null)
        this.requestType = requestType;
    }
  }

  /**
   * Also a non-static inner class, so it needs an enclosing ActivationPayload to be created.
   */
  public class ResponseParams {
    /*
     * Response parameters for ACA
     */

    public String httpResponseCode;
    public String timestamp;
    public String username;
    public String error;
    /**
     * Held as a string, like httpResponseCode; no parsing happens in this class.
     */
    public String acaMigarationResponseCode;

    /**
     * Every response string starts as "", so getters return non-null until a setter or direct
     * assignment changes them.
     */
    public ResponseParams() {
      httpResponseCode = "";
      error = "";
      acaMigarationResponseCode = "";
      timestamp = "";
      username = "";
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Response Parameter Getters
    //
    // /////////////////////////////////////////////////////////////////////////

    public String getHttpResponseCode() {
      return httpResponseCode;
    }

    public String getTimestamp() {
      return timestamp;
    }

    public String getUsername() {
      return username;
    }

    public String getError() {
      return error;
    }

    public String getAcaMigarationResponseCode() {
      return acaMigarationResponseCode;
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Response Parameter Setters
    //
    // /////////////////////////////////////////////////////////////////////////

    public void setHttpResponseCode(String httpResponseCode) {
      if (httpResponseCode != null)
        this.httpResponseCode = httpResponseCode;
    }

    public void setTimestamp(String timestamp) {
      // No null check here, unlike the guarded setters, so passing null makes getTimestamp return
      // null.
      this.timestamp = timestamp;
    }

    public void setUsername(String username) {
      // Same as setTimestamp: null is stored as given.
      this.username = username;
    }

    public void setError(String error) {
      if (error != null)
        this.error = error;
    }

    public void setAcaMigarationResponseCode(String acaMigarationResponseCode) {
      if (acaMigarationResponseCode != null)
        this.acaMigarationResponseCode = acaMigarationResponseCode;
    }

  }

  /**
   * Both holders exist as soon as construction finishes, so callers can fill mRequestParams
   * directly.
   */
  public ActivationPayload() {
    this.mRequestParams = new RequestParams();
    this.mResponseParams = new ResponseParams();
  }
}
