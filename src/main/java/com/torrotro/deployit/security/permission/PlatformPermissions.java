package com.torrotro.deployit.security.permission;

import static com.torrotro.deployit.security.permission.Permission.definePermission;

import com.torrotro.deployit.security.permission.PermissionHandler.Level;

/**
 * Central point for all permissions defined by the platform. A convenience method ensuring that permissions are
 * initialized is {@link #init()}.
 */
public class PlatformPermissions {
    /* Provides a no-op method to ensure the permissions are initialized at startup */
    public static void init() {
    }

    /**
     * Each field registers itself with Permission when this class is initialised. Calling init()
     * triggers that, so find and getAll see these names.
     */
    public static final Permission ADMIN = definePermission("admin", Level.GLOBAL);
    public static final Permission LOGIN = definePermission("login", Level.GLOBAL);
    public static final Permission EDIT_SECURITY = definePermission("security#edit", Level.GLOBAL);
    /**
     * Only READ has a custom handler and implicitRead, so it is the only platform permission
     * returned by getReadPermissions.
     */
    public static final Permission READ = definePermission("read", Level.CI, new ReadPermissionHandler(), true);
    public static final Permission EDIT_REPO = definePermission("repo#edit", Level.CI);
    public static final Permission REPORT_VIEW = definePermission("report#view", Level.GLOBAL);
}
