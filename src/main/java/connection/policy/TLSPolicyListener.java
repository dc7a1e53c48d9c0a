/*
 * HTTPS policy handler listener that only keeps the TLSPolicy it was created for.
 */
package connection.policy;

import app.config.HttpsSecurityPolicyXmlHandler;

public class TLSPolicyListener implements HttpsSecurityPolicyXmlHandler.HttpsPolicyListener
    {
        public final TLSPolicy tlsPolicy;

        public TLSPolicyListener(TLSPolicy tlsPolicy)
        {
            this.tlsPolicy = tlsPolicy;
        }
    }
