/*
 * Marker interface with no members, implemented by CMPolicyManager.
 */
package connection.policy;

public interface PolicyListener
{
}
