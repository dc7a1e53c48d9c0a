/*
 * Receives each alert parsed by AlertPolicyXmlHandler during loadPolicy and stores it in the
 * policy's entryMap under its name, so a repeated name replaces the earlier entry.
 */
package connection.policy;

import app.config.AlertPolicyXmlHandler;

public class PartnerAlertListener implements AlertPolicyXmlHandler.AlertListener
{
    public final PartnerRoamingPolicy partnerPolicy;
    
    public PartnerAlertListener(PartnerRoamingPolicy parent)
    {
        partnerPolicy = parent;
    }
    
    public void addAlert(String name, String message)
    {
        // The name becomes the auth-method prefix used for matching, and the message becomes the
        // alert name that is shown.
        PartnerRoamingPolicy.AuthMethodPolicy entry =
            partnerPolicy.new AuthMethodPolicy(name, message);
        
        PartnerRoamingPolicy.getEntryMap(partnerPolicy).put(name, entry);
    }
}
