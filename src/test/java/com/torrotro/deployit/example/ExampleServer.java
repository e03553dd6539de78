/*
 * Spring configuration plus a command-line entry point that wires the library into a runnable
 * server. It supplies an in-memory Oak repository, a JcrTemplate with fixed repository credentials
 * and a map-backed UserService, and lets component scanning pick up the security beans. main logs
 * in through XlAuthenticationProvider, installs the result with SecurityTemplate, stores two
 * roles, prints the roles the logged-in user gets, and checks that SecurityServiceLocator hands
 * out this context's PermissionEnforcer. The tests build their contexts from this class too.
 */
package com.torrotro.deployit.example;

import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleServiceImpl;
import com.torrotro.deployit.security.SecurityServiceLocator;
import com.torrotro.deployit.security.SecurityTemplate;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.authentication.XlAuthenticationProvider;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import javax.jcr.Repository;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Joins the library the way a calling server does: its repository behind a JcrTemplate bean, its
 * user store as a UserService bean, and the security package scanned. Run with a username and a
 * password.
 */
@Configuration
@ComponentScan("com.torrotro.deployit.security")
public class ExampleServer {
    @Bean
    public Repository repository() {
        // Oak built without a node store keeps its content in memory, so every new context starts
        // with an empty repository and nothing survives after the context closes.
        return new Jcr(new Oak()).createRepository();
    }

    @Bean
    public JcrTemplate jcrTemplate(Repository repository) {
        // Every session JcrTemplate opens logs in with these repository credentials, whoever the
        // authenticated user is.
        return new JcrTemplate(repository, new SimpleCredentials("admin", "admin".toCharArray()));
    }

    @Bean
    public UserService userService() {
        return new InMemoryUserService();
    }

    public static void main(String[] args) {
        // Called before the permission list is read, the same order PermissionTest keeps.
        PlatformPermissions.init();
        System.out.println("Permissions: " + Permission.getAll());

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleServer.class);
        try {
            ProviderManager authenticationManager = new ProviderManager(context.getBean(XlAuthenticationProvider.class));
            // args[0] and args[1] are the username and password. A wrong pair throws
            // AuthenticationException, which the catch below handles.
            SecurityTemplate.setAuthentication(authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(args[0], args[1])));

            // Built with a null id; RoleServiceImplTest shows that writing assigns one.
            Role deployers = new Role(null, "deployers");
            deployers.getPrincipalsAssigned().add("alice");
            Role administrators = new Role(null, "administrators");
            // Assigned to an authority rather than to a user name, so anyone granted ROLE_ADMIN,
            // such as the admin user, gets this role.
            administrators.getPrincipalsAssigned().add("ROLE_ADMIN");
            RoleServiceImpl roleService = context.getBean(RoleServiceImpl.class);
            roleService.writeRoleAssignments(Lists.newArrayList(deployers, administrators));

            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            System.out.println("Authorities of " + authentication.getName() + ": " + authentication.getAuthorities());
            // Matches on the name and the authorities, so logging in as admin prints
            // administrators and logging in as alice prints deployers.
            for (Role role : roleService.getRolesFor(authentication)) {
                System.out.println("Role: " + role.getName());
            }
            // A reference comparison, true only when the locator returns the very bean this
            // context created.
            System.out.println("Permission enforcer handed out: "
                + (SecurityServiceLocator.getPermissionEnforcer() == context.getBean(PermissionEnforcer.class)));
        } catch (AuthenticationException e) {
            System.err.println("Cannot log in: " + e.getMessage());
            System.exit(1);
        } finally {
            context.close();
        }
    }
}
