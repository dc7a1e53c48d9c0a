package com.fendatro.smartconnect.activation;

// Stands in for the SDK's voucher activation data: the voucher code with the user's company, email and name.
public class SMCVoucherData extends SMCActivationData
{
  public final String mVoucherCode;
  public final String mCompanyId;
  public final String mEmail;
  public final String mFirstName;
  public final String mLastName;

  public SMCVoucherData(String voucherCode, String companyId, String email, String firstName, String lastName)
  {
    mVoucherCode = voucherCode;
    mCompanyId = companyId;
    mEmail = email;
    mFirstName = firstName;
    mLastName = lastName;
  }

  public String getVoucherCode()
  {
    return mVoucherCode;
  }

  public String getCompanyId()
  {
    return mCompanyId;
  }

  public String getEmail()
  {
    return mEmail;
  }

  public String getFirstName()
  {
    return mFirstName;
  }

  public String getLastName()
  {
    return mLastName;
  }
}
