/*
 * Restarts the TestAmIOn request with the callback's own error code; TestAmIOnCallback posts it 3
 * seconds after a failed request.
 */
package app.solnenex.state;

public class RetryAfterErrorTask implements Runnable
{
    public final TestAmIOnCallback callback;

    public RetryAfterErrorTask(TestAmIOnCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.state.startTestAmIOn(callback.errorCode);
    }
}
