/*
 * Plain holder for one VPN's name, remote host, source and provider, filled by the constructor and
 * read back through getters; all fields are public and non-final, so any caller can also change
 * them after construction.
 */
package com.fendatro.smartconnect.connection.reporting;

/**
 * Holds VPN information
 */
public class SMCVpnInfo 
{
   public enum SMCVpnSource
   {
      APP, OTHER
   };

   public String mVpnName;  /* VPN name */
   public String mHost;  /* Remote host */
   public SMCVpnSource mVpnSource;  /* Vpn source APP or OTHER */
   /**
    * Stored as given; nothing here checks or interprets it.
    */
   public String mProvider;

   public SMCVpnInfo(String VpnName, String host, SMCVpnSource scmVpnSource, 
           String provider) 
   {
      this.mVpnName = VpnName;
      this.mHost = host;
      this.mVpnSource = scmVpnSource;      
      this.mProvider = provider;
   }

   public String getHost() 
   {
      return mHost;
   }

   public String getProvider() 
   {
      return mProvider;
   }

   public String getVpnName() 
   {
      return mVpnName;
   }

   public SMCVpnSource getVpnSource() 
   {
      return mVpnSource;
   }  
   
}
