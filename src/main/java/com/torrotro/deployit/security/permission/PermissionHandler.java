/*
 * Base handler bound to one permission. Level says whether a permission applies globally, to CIs,
 * or to both.
 */
package com.torrotro.deployit.security.permission;

/**
 * Handles one permission. Each permission without a handler of its own gets this one.
 */
public class PermissionHandler {
    public enum Level {
        GLOBAL, CI, BOTH
    }

    private final Permission permission;

    public PermissionHandler(Permission permission) {
        this.permission = permission;
    }
}
