/*
 * Reads the stored roles: either all of them or those matching an authentication.
 */
package com.torrotro.deployit.security;

import java.util.List;

import org.springframework.security.core.Authentication;

public interface RoleService {
    List<Role> getRoles();

    List<Role> getRolesFor(Authentication auth);
}
