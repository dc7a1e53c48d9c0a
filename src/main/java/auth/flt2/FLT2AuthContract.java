/*
 * Error codes for captcha failure and timeout, and the timeout applied to the captcha display
 * state.
 */
package auth.flt2;

public interface FLT2AuthContract {
    int EC_CAPTCHA_FAILED = 26006;
    int EC_CAPTCHA_TIMEOUT = 26007;
    int CAPTCHA_TIME_OUT = 300;
}
