/*
 * Checks a username and password against UserService and, on success, returns an authenticated
 * UsernamePasswordAuthenticationToken. A blank username, a failed password check or an unknown
 * user all end in BadCredentialsException. Admin users get the single authority ROLE_ADMIN, and
 * the authority list then passes through authoritiesMapper before it goes on the token.
 */
package com.torrotro.deployit.security.authentication;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.User;
import com.torrotro.deployit.security.UserService;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.core.authority.mapping.NullAuthoritiesMapper;
import org.springframework.stereotype.Component;

@Component
public class XlAuthenticationProvider implements AuthenticationProvider {
    private static final Logger logger = LoggerFactory.getLogger(XlAuthenticationProvider.class);
    private UserService userService;
    /**
     * NullAuthoritiesMapper hands back the authorities unchanged, so by default the token carries
     * just ROLE_ADMIN or nothing.
     */
    private GrantedAuthoritiesMapper authoritiesMapper = new NullAuthoritiesMapper();

    @Autowired
    public XlAuthenticationProvider(UserService userService) {
        this.userService = userService;
    }

    @Override
    public Authentication authenticate(Authentication token) throws AuthenticationException {
        logger.debug("Authenticating for XL Deploy: {}", token.getPrincipal());
        // Principal and credentials are read as strings through toString.
        String username = token.getPrincipal().toString();
        String password = token.getCredentials().toString();
        return doAuthentication(username, password);
    }

    private Authentication doAuthentication(String username, String password) {
        // Null, empty and whitespace-only names such as "  " are all refused before UserService is
        // called.
        if (Strings.nullToEmpty(username).trim().isEmpty()) {
            throw new BadCredentialsException("Cannot authenticate with empty username");
        }
        try {
            logger.trace("Authenticating [{}]", username);
            userService.authenticate(username, password);
            // Reading the user happens only after authenticate returns. A NotFoundException here
            // is also reported as bad credentials.
            User user = userService.read(username);
            List<GrantedAuthority> authorities = Lists.newArrayList();
            if (user.isAdmin()) {
                authorities.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
            }

            Collection<? extends GrantedAuthority> mappedAuthorities = authoritiesMapper.mapAuthorities(authorities);

            // The three-argument constructor marks the token as authenticated. The raw password
            // stays in it as credentials.
            return new UsernamePasswordAuthenticationToken(username, password, mappedAuthorities);

        } catch (AuthenticationFailureException | NotFoundException e) {
            // The original exception is kept as the cause, while the caller only sees
            // BadCredentialsException.
            throw new BadCredentialsException("Cannot authenticate " + username, e);
        }
    }

    @Override
    public boolean supports(Class<? extends Object> authentication) {
        // Returns true when the given class is UsernamePasswordAuthenticationToken or a supertype
        // of it, such as Authentication.
        return authentication.isAssignableFrom(UsernamePasswordAuthenticationToken.class);
    }

    public GrantedAuthoritiesMapper getAuthoritiesMapper() {
        return authoritiesMapper;
    }

    public void setAuthoritiesMapper(GrantedAuthoritiesMapper authoritiesMapper) {
        this.authoritiesMapper = authoritiesMapper;
    }
}
