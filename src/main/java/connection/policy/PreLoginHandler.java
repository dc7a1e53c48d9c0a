/*
 * Roaming listener carrying no state; its constructor ignores the manager given.
 */
package connection.policy;

public class PreLoginHandler implements PartnerRoamingPolicy.RoamingListener {

	public PreLoginHandler(CMPolicyManager parent)
	{
	}	
}
