package com.torrotro.deployit.security;

import org.springframework.stereotype.Component;

/**
 * Enforces permissions. Plugins get it through {@link SecurityServiceLocator}.
 */
@Component
public class PermissionEnforcer {
}
