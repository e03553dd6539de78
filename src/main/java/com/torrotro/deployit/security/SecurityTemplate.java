/*
 * Swaps the Authentication in the current SecurityContext and hands back the one it replaced, so
 * that the caller can put it back afterwards. The usual pattern is prev = setCredentials(user,
 * pass) and, in a finally block, restoreAuthentication(prev). The token made by setCredentials is
 * a plain unauthenticated one.
 */
package com.torrotro.deployit.security;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Contains utility methods to remove some of the boilerplate code associated with programmatic
 * {@link SecurityContextHolder} access
 * 
 */
public class SecurityTemplate {
    public static Authentication setCredentials(String username, String password) {
        return setAuthentication(new UsernamePasswordAuthenticationToken(username, password));
    }

    public static Authentication setAuthentication(Authentication authentication) {
        SecurityContext context = SecurityContextHolder.getContext();
        Authentication origAuthentication = context.getAuthentication();
        context.setAuthentication(authentication);
        // May be null when no authentication was set. restoreAuthentication then clears the
        // context again.
        return origAuthentication;
    }

    public static void restoreAuthentication(Authentication origAuthentication) {
        SecurityContextHolder.getContext().setAuthentication(origAuthentication);
    }
}
