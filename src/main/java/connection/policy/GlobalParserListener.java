/*
 * Target handed to SslErrorPolicyParser, holding the GlobalPolicyManager that created it.
 */
package connection.policy;

import app.config.SslErrorPolicyParser;

public class GlobalParserListener implements SslErrorPolicyParser.SslPolicyTarget
{
    public final GlobalPolicyManager manager;
    
    public GlobalParserListener(GlobalPolicyManager manager)
    {
        this.manager = manager; 
    }
}
