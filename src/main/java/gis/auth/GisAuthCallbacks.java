/*
 * Names the AuthService contract for GIS authentication without adding any members.
 */
package gis.auth;

import auth.AuthService;

public interface GisAuthCallbacks extends AuthService
{
}
