/*
 * Parser callback that records each store-info element in the manager's policyInfos by domain
 * name.
 */
package connection.policy;

import app.config.StoreInfoParser;

public class StoreInfoListener implements StoreInfoParser.StoreInfoListener
        {
        public final CMPolicyManager parent;

        public StoreInfoListener (CMPolicyManager parent)
        {
        this.parent = parent;
        }

        @Override
        public void addStoreInfo (String domainName, String head, String middle, String tail)
        {
        // Replaces any earlier entry for the domain; middle and tail are swapped in this call to
        // match StoreInfo's parameter order.
        parent.policyInfos.put (domainName,
        parent.new StoreInfo (domainName, head, tail, middle, null));
        }
        }
