/*
 * Contract the library uses to check passwords and look up users in the server's own store.
 */
package com.torrotro.deployit.security;

/**
 * The calling server's user store. The server hands its implementation in as a Spring bean.
 */
public interface UserService {
    /**
     * Throws AuthenticationFailureException on a wrong password and NotFoundException for an
     * unknown user.
     */
    void authenticate(String username, String password);

    User read(String username);
}
