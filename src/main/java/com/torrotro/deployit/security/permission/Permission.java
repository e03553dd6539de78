/*
 * Defines named permissions and keeps them in a static registry keyed by name, where each
 * definePermission call adds its permission. Permissions flagged implicitRead are also listed
 * apart and handed out through getReadPermissions. Each permission has a level, an optional
 * handler and an optional repository root, and isApplicableTo combines level and root to decide
 * whether it applies globally or to a given CI id. Equality and hash use the name only.
 */
package com.torrotro.deployit.security.permission;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.security.permission.PermissionHandler.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple class representing a permission. This class can also hold on to additional fields for handling the permission.
 */
public class Permission {
    /**
     * LinkedHashMap keeps getAll in definition order. Defining the same name again replaces the
     * earlier entry.
     */
    private static final Map<String, Permission> REGISTERED_PERMISSIONS = new LinkedHashMap<String, Permission>();
    private static final List<Permission> IMPLICIT_READ_PERMISSIONS = new ArrayList<Permission>();

    private final String permissionName;
    private final Level level;
    private final PermissionHandler permissionHandler;
    private final ConfigurationItemRoot root;

    private Permission(String permissionName, Level level, PermissionHandler permissionHandler, ConfigurationItemRoot root) {
        this.permissionName = permissionName;
        this.level = level;
        this.root = root;
        if (permissionHandler != null) {
            this.permissionHandler = permissionHandler;
        } else {
            // When no handler is given, a default PermissionHandler is built around this
            // permission. Name, level and root are already set at that point.
            this.permissionHandler = new PermissionHandler(this);
        }
    }

    public static Permission definePermission(String name, Level level) {
        Permission permission = new Permission(name, level, null, null);
        registerPermission(permission, false);
        return permission;
    }

    public static Permission definePermission(String name, Level level, PermissionHandler handler, boolean implicitRead) {
        Permission permission = new Permission(name, level, handler, null);
        registerPermission(permission, implicitRead);
        return permission;
    }

    public static Permission definePermission(String name, Level level, ConfigurationItemRoot root) {
        return definePermission(name, level, root, false);
    }

    public static Permission definePermission(String name, Level level, ConfigurationItemRoot root, boolean implicitRead) {
        Permission permission = new Permission(name, level, null, root);
        registerPermission(permission, implicitRead);
        return permission;
    }

    private static void registerPermission(Permission permission, boolean implicitRead) {
        REGISTERED_PERMISSIONS.put(permission.getPermissionName(), permission);
        if (implicitRead) {
            IMPLICIT_READ_PERMISSIONS.add(permission);
        }
    }

    public static Permission find(String permissionName) {
        return REGISTERED_PERMISSIONS.get(permissionName);
    }

    public static Collection<Permission> getAll() {
        // This is the map's live values view, not a copy.
        return REGISTERED_PERMISSIONS.values();
    }

    public static List<Permission> getReadPermissions() {
        return Collections.unmodifiableList(IMPLICIT_READ_PERMISSIONS);
    }

    public PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public Level getLevel() {
        return level;
    }

    public ConfigurationItemRoot getRoot() {
        return root;
    }

    public boolean isApplicableTo(String id) {
        id = Strings.nullToEmpty(id);
        // Null, empty and "global" all mean the global scope.
        boolean idIsGlobal = id.isEmpty() || id.equals("global");
        if (level == Level.GLOBAL && idIsGlobal) {
            return true;
        }
        if (level == Level.BOTH && idIsGlobal) {
            return true;
        }
        // Up to here, global ids give true for GLOBAL and BOTH and false for CI.
        if (level == Level.CI && idIsGlobal) {
            return false;
        }
        // For a CI id, CI and BOTH apply everywhere when there is no root, or else only when the
        // id starts with the root node name. GLOBAL never applies to a CI id.
        if (level == Level.BOTH || level == Level.CI) {
            if (root == null)
                return true;

            // This is a plain string prefix test on the id.
            return id.startsWith(root.getRootNodeName());
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Permission) {
            // Two permissions with the same name are equal whatever their level, handler or root.
            return this.permissionName.equals(((Permission) other).permissionName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.permissionName.hashCode();
    }

    @Override
    public String toString() {
        // A permission gets the " on " root suffix only when it is not GLOBAL and has a root.
        if (level == Level.GLOBAL || root == null) {
            return permissionName;
        } else {
            return permissionName + " on " + root;
        }
    }
}
