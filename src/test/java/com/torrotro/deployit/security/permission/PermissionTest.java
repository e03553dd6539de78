/*
 * Tests the permission registry and the rules for where a permission applies.
 * PlatformPermissions.init runs once for the class, and further permissions are added with
 * definePermission, which registers them so that find and getAll return them. isApplicableTo is
 * checked against global targets and CI ids under each root, and toString against its output with
 * and without a root.
 */
package com.torrotro.deployit.security.permission;

import static com.torrotro.deployit.security.permission.Permission.definePermission;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.security.permission.PermissionHandler.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PermissionTest {
    @BeforeAll
    static void init() {
        // Runs once before any test, since every test reads the platform permissions.
        PlatformPermissions.init();
    }

    @Test
    void platformPermissionsAreRegisteredInDefinitionOrder() {
        // The registry keeps definition order. Only the first six entries are compared, so
        // permissions defined by other tests do not affect the result.
        assertEquals(
            ImmutableList.of(PlatformPermissions.ADMIN, PlatformPermissions.LOGIN, PlatformPermissions.EDIT_SECURITY,
                PlatformPermissions.READ, PlatformPermissions.EDIT_REPO, PlatformPermissions.REPORT_VIEW),
            Lists.newArrayList(Permission.getAll()).subList(0, 6));
        // Lookup is by permission id; an id that was never defined gives null rather than an
        // exception.
        assertSame(PlatformPermissions.EDIT_SECURITY, Permission.find("security#edit"));
        assertNull(Permission.find("deploy#undeploy"));
        // READ is the only read permission.
        assertEquals(ImmutableList.of(PlatformPermissions.READ), Permission.getReadPermissions());
    }

    @Test
    void pluginPermissionWithRootAppliesUnderItsRoot() {
        // A CI-level permission bound to the Environments root.
        Permission deploy = definePermission("deploy#initial", Level.CI, ConfigurationItemRoot.ENVIRONMENTS);
        assertSame(deploy, Permission.find("deploy#initial"));
        assertTrue(Permission.getAll().contains(deploy));
        // It applies to ids that start with that root's node name, but not to another root or to
        // the global target.
        assertTrue(deploy.isApplicableTo("Environments/dev"));
        assertFalse(deploy.isApplicableTo("Applications/app"));
        assertFalse(deploy.isApplicableTo("global"));
        // toString appends the root's enum name after "on".
        assertEquals("deploy#initial on ENVIRONMENTS", deploy.toString());
    }

    @Test
    void applicabilityFollowsLevelAndRoot() {
        // Three combinations of level and root; the checks below show where each one applies.
        Permission both = definePermission("task#view", Level.BOTH);
        Permission bothUnderRoot = definePermission("import#initial", Level.BOTH, ConfigurationItemRoot.APPLICATIONS);
        Permission globalWithRoot = definePermission("controltask#execute", Level.GLOBAL, ConfigurationItemRoot.INFRASTRUCTURE);
        // null, the empty string and "global" all count as the global target. GLOBAL and BOTH
        // apply there, even with a root, while the CI-level READ does not.
        for (String global : new String[] { null, "", "global" }) {
            assertTrue(PlatformPermissions.ADMIN.isApplicableTo(global));
            assertTrue(both.isApplicableTo(global));
            assertTrue(bothUnderRoot.isApplicableTo(global));
            assertFalse(PlatformPermissions.READ.isApplicableTo(global));
        }
        assertFalse(PlatformPermissions.ADMIN.isApplicableTo("Environments/dev"));
        // A GLOBAL permission with a root does not apply to a CI id, even one under its own root.
        assertFalse(globalWithRoot.isApplicableTo("Infrastructure/host"));
        assertTrue(PlatformPermissions.READ.isApplicableTo("Environments/dev"));
        assertTrue(both.isApplicableTo("Infrastructure/host"));
        assertTrue(bothUnderRoot.isApplicableTo("Applications/app"));
        // BOTH with a root applies to CIs only under that root.
        assertFalse(bothUnderRoot.isApplicableTo("Environments/dev"));
        // Here toString leaves the root out, unlike the CI-level permission above; READ prints
        // just its id.
        assertEquals("controltask#execute", globalWithRoot.toString());
        assertEquals("read", PlatformPermissions.READ.toString());
    }
}
