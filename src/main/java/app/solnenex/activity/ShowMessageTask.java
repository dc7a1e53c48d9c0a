/*
 * Wraps one runScript call on the activity as a Runnable; the message string is passed to
 * runScript unchanged.
 */
package app.solnenex.activity;

/**
 * Show Message
 */
public class ShowMessageTask implements Runnable
{
    public final FhisWebActivity activity;
    public final String message;

    public ShowMessageTask(FhisWebActivity activity, String message)
    {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run()
    {
        activity.runScript(message);
    }
}
