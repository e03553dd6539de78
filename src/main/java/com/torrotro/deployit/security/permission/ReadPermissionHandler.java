/*
 * Subclass of the default handler whose constructor takes no permission.
 */
package com.torrotro.deployit.security.permission;

/**
 * The handler of PlatformPermissions.READ. It is built while READ is being defined, before that
 * field is set, so it is handed no permission.
 */
public class ReadPermissionHandler extends PermissionHandler {
    public ReadPermissionHandler() {
        super(null);
    }
}
