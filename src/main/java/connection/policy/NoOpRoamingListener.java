/*
 * Empty RoamingListener that processPreloginEvent passes when it tries to show an alert.
 */
package connection.policy;

public class NoOpRoamingListener implements PartnerRoamingPolicy.RoamingListener
{
    public NoOpRoamingListener(PartnerRoamingPolicy parent)
    {
    }
}
