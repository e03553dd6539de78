/*
 * Immutable record of a username and whether that user is an administrator, as UserService.read
 * returns it.
 */
package com.torrotro.deployit.security;

/**
 * A user of the calling server's user store, as its {@link UserService} reads it.
 */
public class User {
    private final String username;
    private final boolean admin;

    public User(String username, boolean admin) {
        this.username = username;
        this.admin = admin;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return admin;
    }
}
