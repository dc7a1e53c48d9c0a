/*
 * Handles HTML sent back from the page on a worker thread. If the text contains the configured
 * response string, the owner runs its connected actions. A page asking to "enable javascript" is
 * fetched again up to two times, and any other page goes to processPage with the retry count
 * reset.
 */
package app.solnenex.activity;

import app.resources2.StringResIds;
import app.device.state.Logger2;
import app.device.state.StringUtils;

public class ParseHtmlTask implements Runnable
{
    private final FhisWebActivity owner;
    private final String html;

    public ParseHtmlTask(FhisWebActivity owner, String html)
    {
        this.owner = owner;
        this.html = html;
    }

    @Override
    public void run()
    {
        if(!owner.isActivityDead())
        {
            Logger2.i(owner.getTag(), "parseHtml: " + html);
            if (html != null
                    && html.contains(owner.getApplicationContext().getString(StringResIds.response_sub_string)))
            {
                owner.performConnectedActions();
            }
            else if(StringUtils.containsIgnoreCase(html, "enable javascript") && owner.retryCount < 2)
            {
                owner.retryCount++;
                owner.retrieveHTML();
            }
            else
            {
                owner.retryCount = 0;
                owner.processPage(html);
            }
        }
        else
        {
            Logger2.e(owner.getTag(), "Activity dead!");
        }

    }
}
