package com.torrotro.deployit.security;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service locator to provide access to the security services during startup by plugins, for example. Note that other
 * objects should be injected, instead of retrieved via this class.
 */
@Component
public class SecurityServiceLocator {
    /**
     * Static, so plugins can read it without injection. It stays null until Spring builds this
     * component, and each later construction replaces the stored enforcer.
     */
    private static final AtomicReference<PermissionEnforcer> permissionEnforcer = new AtomicReference<PermissionEnforcer>();

    @Autowired
    public SecurityServiceLocator(PermissionEnforcer enforcer) {
        permissionEnforcer.set(enforcer);
    }

    public static PermissionEnforcer getPermissionEnforcer() {
        return permissionEnforcer.get();
    }
}
