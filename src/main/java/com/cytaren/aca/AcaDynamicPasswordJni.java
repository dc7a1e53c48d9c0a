/*
 * Wraps two native credential generators from the dyncred-jni library behind the OtpProvider
 * interface. Each getter calls its native function, logs any Exception, and logs only the result's
 * length. It returns an empty string when the call threw; otherwise it returns whatever the native
 * side gave, including null.
 */
package com.cytaren.aca;

import com.cytaren.proguard.NonObfuscateable;

import app.device.state.Logger2;
import app.otp.OtpProvider;

public class AcaDynamicPasswordJni implements NonObfuscateable, OtpProvider {
    /**
     * The library loads when the class is first initialized, so a missing library fails there,
     * before any native method can run.
     */
    static
    {
        System.loadLibrary( "dyncred-jni" );
    }
    public static enum Platform
    {
        eANDROID( (byte)0 ),
        eIOS( (byte)1 ),
        eWINDOWS_PHONE( (byte)2 ),
        eWINDOWS_DESKTOP( (byte)3 ),
        eMAC( (byte)4 ),
        eWINDOWS_TOUCH( (byte)5 );

        public byte code;

        Platform(byte code)
        {
            this.code = code;
        }
    };
    
    public static native String generateOTP(String user_id, String pass, int seconds, String salt, String password_algo);
    public static native String generateDynamicPassword(String user_id, String pass, int seconds, String salt, String password_algo);

    @Override
    public String getDynamicPassword(String user_id, String pass, int seconds, String salt, String password_algo) {
        // Starting from "" makes a thrown Exception yield an empty string rather than null. Errors
        // such as UnsatisfiedLinkError are not Exceptions, so they still propagate.
        String dynamicPassword = "";
        try {
            dynamicPassword =  generateDynamicPassword(user_id, pass, seconds, salt, password_algo);
        } catch (Exception e){
            Logger2.e(TAG, e);
        }
        // Only the length is logged, never the credential itself, and a null result is logged as
        // length 0.
        Logger2.i(TAG, "dynamic password length:", dynamicPassword == null ? 0 : dynamicPassword.length());
        return dynamicPassword;
    }

    @Override
    public String getOTPPassword(String user_id, String pass, int seconds, String salt, String password_algo) {
        String OTPPassword = "";
        try {
            OTPPassword =  generateOTP(user_id, pass, seconds, salt, password_algo);
        } catch (Exception e){
            Logger2.e(TAG, e);
        }
        Logger2.i(TAG, "otp password length:", OTPPassword == null ? 0 : OTPPassword.length());
        return OTPPassword;
    }

    private static final String TAG = "OM.AcaDynamicPasswordJni";



}
