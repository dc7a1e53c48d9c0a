/*
 * Wraps loading one URL into the activity's web view as a Runnable, so the load can be posted and
 * run later.
 */
package app.solnenex.activity;

/**
 * Load Url
 */
public class LoadUrlTask implements Runnable
{
    public final FhisWebActivity activity;
    public final String url;

    public LoadUrlTask(FhisWebActivity activity, String url)
    {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run()
    {
        activity.webView.loadUrl(url);
    }
}
