/*
 * Map-backed UserService holding two users and their passwords; only the username "admin" counts
 * as an administrator.
 */
package com.torrotro.deployit.example;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.User;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.authentication.AuthenticationFailureException;

import java.util.Map;

/**
 * Stand-in for the calling server's user store: a small map of users and their passwords. "admin"
 * (password "admin") is an admin, "alice" (password "secret") is not.
 */
public class InMemoryUserService implements UserService {
    /**
     * Keys are the known usernames and values their passwords; ImmutableMap keeps the map
     * read-only.
     */
    private final Map<String, String> passwords = ImmutableMap.of("admin", "admin", "alice", "secret");

    @Override
    public void authenticate(String username, String password) {
        // Called first, so an unknown name throws NotFoundException before passwords.get could
        // return null.
        read(username);
        // A null password never equals the stored one, so it fails here too.
        if (!passwords.get(username).equals(password)) {
            throw new AuthenticationFailureException("Wrong password for " + username);
        }
    }

    @Override
    public User read(String username) {
        if (!passwords.containsKey(username)) {
            throw new NotFoundException("Could not find the user [%s]", username);
        }
        // The admin flag comes from the name alone, not from the map.
        return new User(username, username.equals("admin"));
    }
}
