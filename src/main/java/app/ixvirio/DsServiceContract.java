package app.ixvirio;

import auth.AuthService;

/**
 * <p>
 * Defines the basic contract for implementations of DsService.
 * </p>
 */
public interface DsServiceContract extends AuthService
{

}
