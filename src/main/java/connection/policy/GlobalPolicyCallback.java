/*
 * Redirect parser listener that only keeps the GlobalPolicy passed to its constructor.
 */
package connection.policy;

import app.config.AutoRedirectPolicyParser;

public class GlobalPolicyCallback implements AutoRedirectPolicyParser.RedirectListener
{
    public final GlobalPolicy globalPolicy;

    public GlobalPolicyCallback(GlobalPolicy policy)
    {
        globalPolicy = policy;
    }
}
