/*
 * Tests login through XlAuthenticationProvider and the SecurityTemplate helpers. Each test builds
 * a fresh ExampleServer context, wraps that context's provider in a ProviderManager and logs in
 * through login. Afterwards the context is closed and the thread's security context is cleared.
 * The provider belongs to one context, so a mapper set in one test does not reach the others.
 */
package com.torrotro.deployit.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.common.collect.ImmutableSet;
import com.torrotro.deployit.example.ExampleServer;
import com.torrotro.deployit.security.authentication.XlAuthenticationProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.mapping.SimpleAuthorityMapper;
import org.springframework.security.core.context.SecurityContextHolder;

class AuthenticationTest {
    private AnnotationConfigApplicationContext context;
    private XlAuthenticationProvider provider;
    private ProviderManager authenticationManager;

    @BeforeEach
    void start() {
        context = new AnnotationConfigApplicationContext(ExampleServer.class);
        provider = context.getBean(XlAuthenticationProvider.class);
        authenticationManager = new ProviderManager(provider);
        // ProviderManager would otherwise erase the password from the returned token, and the
        // first test asserts that the password is still there.
        authenticationManager.setEraseCredentialsAfterAuthentication(false);
    }

    @AfterEach
    void stop() {
        context.close();
        // Spring's security context is held per thread across tests, and SecurityTemplate calls
        // leave an authentication in it; clearing it lets every test start from null.
        SecurityContextHolder.clearContext();
    }

    private Authentication login(String username, String password) {
        return authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, password));
    }

    @Test
    void loginGivesAuthenticatedTokenWithRoleAdminForAdminsOnly() {
        Authentication admin = login("admin", "admin");
        assertTrue(admin.isAuthenticated());
        assertEquals("admin", admin.getName());
        assertEquals("admin", admin.getCredentials());
        // Only the admin user gets the ROLE_ADMIN authority; the other user gets none at all.
        assertEquals(ImmutableSet.of("ROLE_ADMIN"), AuthorityUtils.authorityListToSet(admin.getAuthorities()));
        assertTrue(login("alice", "secret").getAuthorities().isEmpty());
    }

    @Test
    void authoritiesMapperIsApplied() {
        SimpleAuthorityMapper mapper = new SimpleAuthorityMapper();
        mapper.setDefaultAuthority("ROLE_USER");
        // Set on the provider bean after it was built and applied at the next login. The user with
        // no authorities ends up with exactly the mapper's default, ROLE_USER.
        provider.setAuthoritiesMapper(mapper);
        assertEquals(ImmutableSet.of("ROLE_USER"), AuthorityUtils.authorityListToSet(login("alice", "secret").getAuthorities()));
    }

    @Test
    void badCredentialsAreRejected() {
        // Each row holds a username, a password and the expected message. A wrong password and an
        // unknown user both surface as BadCredentialsException, and an empty or blank username
        // gets its own message.
        String[][] attempts = { { "alice", "wrong", "Cannot authenticate alice" }, { "bob", "secret", "Cannot authenticate bob" },
            { "", "secret", "Cannot authenticate with empty username" }, { "  ", "secret", "Cannot authenticate with empty username" } };
        for (String[] attempt : attempts) {
            try {
                login(attempt[0], attempt[1]);
                // Reached only if login succeeded, which fails the test.
                fail("logged in as [" + attempt[0] + "]");
            } catch (BadCredentialsException e) {
                assertEquals(attempt[2], e.getMessage());
            }
        }
    }

    @Test
    void securityTemplateSwapsAndRestoresTheAuthentication() {
        // setCredentials logs in, installs the result and returns the previous authentication,
        // which is null after the cleanup.
        assertNull(SecurityTemplate.setCredentials("alice", "secret"));
        Authentication alice = SecurityContextHolder.getContext().getAuthentication();
        assertEquals("alice", alice.getName());
        Authentication admin = login("admin", "admin");
        // setAuthentication returns what it replaced, here the authentication that setCredentials
        // installed.
        assertSame(alice, SecurityTemplate.setAuthentication(admin));
        assertSame(admin, SecurityContextHolder.getContext().getAuthentication());
        SecurityTemplate.restoreAuthentication(alice);
        assertSame(alice, SecurityContextHolder.getContext().getAuthentication());
        // Restoring null empties the context again.
        SecurityTemplate.restoreAuthentication(null);
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }

    @Test
    void serviceLocatorHandsOutTheContextsPermissionEnforcer() {
        // An identity check: the static locator must return the PermissionEnforcer bean of the
        // context built for this test.
        assertSame(context.getBean(PermissionEnforcer.class), SecurityServiceLocator.getPermissionEnforcer());
    }
}
