/*
 * Parser listener that only keeps a reference to the ExclusionPolicy it was created for.
 */
package connection.policy;

import app.config.LoginErrorPolicyParser;

public class ExclusionPolicyListener implements LoginErrorPolicyParser.PolicyListener
    {
        public final ExclusionPolicy policy;

        public ExclusionPolicyListener(ExclusionPolicy exclusionPolicy)
        {
            this.policy = exclusionPolicy;
        }
    }
