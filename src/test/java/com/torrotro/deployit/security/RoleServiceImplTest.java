/*
 * Tests RoleServiceImpl against the in-memory repository of a fresh ExampleServer context, so
 * every test starts with no stored roles. Roles are built with role, written with
 * writeRoleAssignments, which replaces the whole stored set, and read back by name with names. The
 * cases cover id assignment, deletion of left-out roles, principals that JCR names cannot hold,
 * lookup by role name, and matching an authentication.
 */
package com.torrotro.deployit.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.torrotro.deployit.example.ExampleServer;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrTemplate;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

class RoleServiceImplTest {
    private AnnotationConfigApplicationContext context;
    private RoleServiceImpl roleService;

    @BeforeEach
    void start() {
        context = new AnnotationConfigApplicationContext(ExampleServer.class);
        roleService = context.getBean(RoleServiceImpl.class);
    }

    @AfterEach
    void stop() {
        context.close();
    }

    /**
     * Builds a role with the given id and principals; a null id marks a role that has not been
     * written yet.
     */
    private static Role role(Integer id, String name, String... principals) {
        Role role = new Role(id, name);
        Collections.addAll(role.getPrincipalsAssigned(), principals);
        return role;
    }

    /**
     * Keeps the order the roles came back in, so comparisons against an ImmutableList also check
     * that order.
     */
    private static List<String> names(List<Role> roles) {
        List<String> names = Lists.newArrayList();
        for (Role role : roles) {
            names.add(role.getName());
        }
        return names;
    }

    @Test
    void newRolesGetIdsAboveStoredOnesAndKeepThemOnRewrite() {
        // A fresh context means a fresh repository, so there are no roles yet.
        assertTrue(roleService.getRoles().isEmpty());
        Role deployers = role(null, "deployers", "alice");
        // Writing assigns the new role an id and sets it on the Role object itself, which the next
        // line reads.
        roleService.writeRoleAssignments(Lists.newArrayList(deployers));
        int deployersId = deployers.getId();

        // An id of -1 is treated as new too: after writing, admins has an id above the stored
        // deployers id, while deployers keeps its own id.
        Role admins = role(-1, "admins", "ROLE_ADMIN");
        roleService.writeRoleAssignments(Lists.newArrayList(deployers, admins));
        assertEquals(deployersId, (int) deployers.getId());
        assertTrue(admins.getId() > deployersId);
        // A service built later over the same repository leaves the stored roles in place.
        List<Role> stored = new RoleServiceImpl(context.getBean(JcrTemplate.class)).getRoles();
        assertEquals(ImmutableSet.of("deployers", "admins"), ImmutableSet.copyOf(names(stored)));
        for (Role role : stored) {
            // The stored ids match the ones written into the Role objects; for example, admins
            // keeps the id it was given on the second write.
            assertEquals(role.getName().equals("admins") ? admins.getId() : deployersId, role.getId());
        }
    }

    @Test
    void rewriteDeletesLeftOutRolesAndPrincipals() {
        Role deployers = role(null, "deployers", "alice");
        // One principal is in both roles, the other only in admins.
        roleService.writeRoleAssignments(Lists.newArrayList(deployers, role(null, "admins", "bob", "alice")));
        // Rewriting with deployers alone removes admins along with its principal assignments.
        roleService.writeRoleAssignments(Lists.newArrayList(deployers));
        assertEquals(ImmutableList.of("deployers"), names(roleService.getRoles()));
        assertEquals(ImmutableList.of("deployers"), names(roleService.getRolesFor("alice")));
        // The principal that was only in admins has no roles left.
        assertTrue(roleService.getRolesFor("bob").isEmpty());
    }

    @Test
    void readRoleAssignmentsRoundTripsPrincipalsThatJcrNamesCannotHold() {
        // "ldap:ops" contains a colon, which a JCR name cannot hold as is, and viewers has no
        // principals at all.
        roleService.writeRoleAssignments(Lists.newArrayList(role(null, "operators", "ldap:ops", "alice"), role(null, "viewers")));
        List<Role> read = roleService.readRoleAssignments();
        assertEquals(ImmutableSet.of("operators", "viewers"), ImmutableSet.copyOf(names(read)));
        for (Role role : read) {
            // Principals come back exactly as they were written, and a role without principals
            // gives an empty list.
            assertEquals(role.getName().equals("operators") ? ImmutableSet.of("ldap:ops", "alice") : ImmutableSet.of(),
                ImmutableSet.copyOf(role.getPrincipalsAssigned()));
        }
        // Writing the read roles back must keep the assignments, so a lookup by the colon-holding
        // principal still finds operators.
        roleService.writeRoleAssignments(read);
        assertEquals(ImmutableList.of("operators"), names(roleService.getRolesFor("ldap:ops")));
    }

    @Test
    void getRoleForRoleNameFindsTheRoleOrThrows() {
        Role admins = role(null, "admins");
        roleService.writeRoleAssignments(Lists.newArrayList(role(null, "deployers"), admins));
        // Looked up by exact name and compared by the id that writing set on the Role object.
        assertEquals(admins.getId(), roleService.getRoleForRoleName("admins").getId());
        try {
            // A near miss of "admins"; only an exact name matches.
            roleService.getRoleForRoleName("admin");
            fail("admin is no role");
        } catch (NotFoundException e) {
            // The message comes from NotFoundException's format string with the name filled in.
            assertEquals("Could not find the role [admin]", e.getMessage());
        }
    }

    @Test
    void getRolesForAuthenticationUsesNameAndAuthorities() {
        // deployers is assigned to a user name and admins to an authority.
        roleService.writeRoleAssignments(Lists.newArrayList(role(null, "deployers", "alice"), role(null, "admins", "ROLE_ADMIN")));
        // A token without authorities is matched by its name alone.
        assertEquals(ImmutableList.of("deployers"), names(roleService.getRolesFor(new UsernamePasswordAuthenticationToken("alice", "secret"))));
        // A user with no assignment of its own is matched only through its ROLE_ADMIN authority.
        assertEquals(ImmutableList.of("admins"), names(roleService.getRolesFor(
            new UsernamePasswordAuthenticationToken("carol", "pw", ImmutableList.of(new SimpleGrantedAuthority("ROLE_ADMIN"))))));
    }
}
