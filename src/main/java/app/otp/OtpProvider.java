package app.otp;

/**
 * Both methods take the same five inputs and differ only in the kind of password returned.
 */
public interface OtpProvider
{
    /**
     * Get an OTP password.
     */
    public String getOTPPassword(String pin, String initBlob, int challengeLength, String challenge, String pseudonym);

    /**
     * Get a dynamic password.
     */
    public String getDynamicPassword(String pin, String initBlob, int challengeLength, String challenge,
            String pseudonym);
}
