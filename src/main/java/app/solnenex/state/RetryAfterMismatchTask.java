/*
 * Same restart as the error retry, posted by TestAmIOnCallback 3 seconds after a body that matched
 * none of the expected responses.
 */
package app.solnenex.state;

/**
 * Retry After Mismatch
 */
public class RetryAfterMismatchTask implements Runnable
{
    public final TestAmIOnCallback callback;

    public RetryAfterMismatchTask(TestAmIOnCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.state.startTestAmIOn(callback.errorCode);
    }
}
