/*
 * Keeps roles and their principal assignments in the JCR repository, under the node
 * /$configuration. The roles node holds one property per role, named by its numeric id with the
 * role name as value. The roleAssignments node holds one property per principal, named by the
 * escaped principal with its role ids, joined by Permissions.joinRoles, as value. Each public
 * method runs in its own jcrTemplate.execute callback. Writes assign ids to new roles before
 * storing assignments that refer to those ids.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.util.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class RoleServiceImpl implements RoleService {
    /**
     * Shared by all instances and left at -1 until the first write. It is then seeded from the
     * highest stored role id, so new ids carry on after the stored ones.
     */
    private static final AtomicInteger nextRoleId = new AtomicInteger(-1);
    private JcrTemplate jcrTemplate;

    @Autowired
    public RoleServiceImpl(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
        // Creating the configuration nodes here means every later getNode call on these paths can
        // assume they exist.
        createConfigurationNodes();
    }

    /**
     * Creates the nodes that roles and role assignments are stored in, where they are missing.
     */
    private void createConfigurationNodes() {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                Node root = session.getRootNode();
                // The parent comes before its children in this array, so each addNode of a nested
                // path finds its parent already present.
                for (String path : new String[] { "$configuration", "$configuration/roles", "$configuration/roleAssignments" }) {
                    if (!root.hasNode(path)) {
                        root.addNode(path);
                    }
                }
                // Without this save the nodes would not be kept in the repository.
                session.save();
                return null;
            }
        });
    }

    @Override
    public List<Role> getRoles() {
        return jcrTemplate.execute(new JcrCallback<List<Role>>() {
            @Override
            public List<Role> doInJcr(Session session) throws RepositoryException {
                return readRoles(session);
            }
        });
    }

    /**
     * Gives every stored role with the principals assigned to it, each in its own callback.
     */
    public List<Role> readRoleAssignments() {
        return jcrTemplate.execute(new JcrCallback<List<Role>>() {
            @Override
            public List<Role> doInJcr(Session session) throws RepositoryException {
                return readRoleAssignments(session);
            }
        });
    }

    public void writeRoleAssignments(final List<Role> roles) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                // Roles must be written first, because writeRoles gives new roles their ids and
                // writeRoleAssignments stores those ids.
                writeRoles(session, roles);
                writeRoleAssignments(session, roles);
                session.save();
                return null;
            }
        });
    }

    public Role getRoleForRoleName(String roleName) {
        List<Role> roles = getRoles();
        for (Role role : roles) {
            // The match is exact and case-sensitive. The first role with that name wins.
            if (role.getName().equals(roleName)) {
                return role;
            }
        }
        // Thrown when no stored role has this name, including when there are no roles at all.
        throw new NotFoundException("Could not find the role [%s]", roleName);
    }

    @Override
    public List<Role> getRolesFor(Authentication auth) {
        Collection<String> principals = Permissions.authenticationToPrincipals(auth);
        return getRolesFor(principals);
    }

    public List<Role> getRolesFor(String principal) {
        return getRolesFor(Lists.newArrayList(principal));
    }

    /**
     * Gives roles with ids and names only. Their assigned principals are filled by
     * readRoleAssignments.
     */
    private List<Role> readRoles(Session session) throws RepositoryException {
        Node node = session.getNode("/$configuration/roles");
        final List<Role> roles = Lists.newArrayList();
        JcrUtils.forEachNonJcrProperty(node, new JcrUtils.Callback<Property>() {
            @Override
            public void apply(Property input) throws RepositoryException {
                // Each property name is parsed as the role id. For example, a property "3" with
                // value "deployer" becomes Role(3, "deployer").
                roles.add(new Role(Integer.valueOf(input.getName()), input.getString()));
            }
        });
        return roles;
    }

    private List<Role> readRoleAssignments(Session session) throws RepositoryException {
        Node node = session.getNode("/$configuration/roleAssignments");
        // The roles are read again through getRoles and keyed by id, so that each principal can be
        // attached to the role its ids name.
        List<Role> roles = getRoles();
        final Map<Integer, Role> lookup = Permissions.buildLookup(roles);
        JcrUtils.forEachNonJcrProperty(node, new JcrUtils.Callback<Property>() {
            @Override
            public void apply(Property input) throws RepositoryException {
                // Stored escaped, see writeRoleAssignments.
                String principal = Text.unescapeIllegalJcrChars(input.getName());
                // A principal stored with several ids is added to each of those roles. The list
                // read at the start of this method is returned after the loop.
                for (Integer roleId : Permissions.splitRoles(input.getString())) {
                    lookup.get(roleId).getPrincipalsAssigned().add(principal);
                }
            }
        });
        return roles;
    }

    private void writeRoles(Session session, List<Role> roles) throws RepositoryException {
        Node node = session.getNode("/$configuration/roles");
        // For example, with stored ids 0, 1 and 4, readMaxRole gives 4 and the next new role gets
        // 5. compareAndSet leaves the counter alone if another thread has already seeded it.
        if (nextRoleId.get() == -1) {
            nextRoleId.compareAndSet(-1, readMaxRole(node) + 1);
        }
        // The properties are cleared before the given list is written back, so the stored roles
        // come from this list.
        JcrUtils.clearProperties(node);
        for (Role role : roles) {
            // A null or -1 id marks a new role. It gets the next id, and the Role object passed in
            // is updated, so the assignments written next can use that id.
            if (role.getId() == null || role.getId() == -1) {
                role.setId(nextRoleId.getAndIncrement());
            }
            node.setProperty(role.getId().toString(), role.getName());
        }
    }

    private int readMaxRole(Node node) throws RepositoryException {
        // Starts at -1, so an empty roles node gives 0 as the first id. The array lets the
        // anonymous callback update the maximum.
        final int[] max = new int[] { -1 };
        JcrUtils.forEachNonJcrProperty(node, new JcrUtils.Callback<Property>() {
            @Override
            public void apply(Property input) throws RepositoryException {
                int id = Integer.valueOf(input.getName());
                if (id > max[0]) {
                    max[0] = id;
                }
            }
        });
        return max[0];
    }

    private List<Role> getRolesFor(final Collection<String> principals) {
        return jcrTemplate.execute(new JcrCallback<List<Role>>() {
            @Override
            public List<Role> doInJcr(Session session) throws RepositoryException {
                return principalsToRoles(session, principals);
            }
        });
    }

    private List<Role> principalsToRoles(Session session, Collection<String> principals) throws RepositoryException {
        Node node = session.getNode("/$configuration/roleAssignments");
        // Role ids are turned back into Role objects through this lookup, built from a fresh read
        // of the roles.
        final ImmutableMap<Integer, Role> lookup = Permissions.buildLookup(getRoles());
        Function<Integer, Role> roleIdToRole = new Function<Integer, Role>() {
            @Override
            public Role apply(Integer input) {
                return lookup.get(input);
            }
        };
        List<Role> roles = Lists.newArrayList();
        for (String principal : principals) {
            // The principal is escaped the same way as when it was written, so the property name
            // matches.
            principal = JcrUtils.escapeIllegalJcrChars(principal);
            if (node.hasProperty(principal)) {
                Property property = node.getProperty(principal);
                // A principal with no stored property adds nothing. A role that several given
                // principals share appears once for each of them.
                Iterables.addAll(roles, Iterables.transform(Permissions.splitRoles(property.getString()), roleIdToRole));
            }
        }
        logger.trace("Found roles {} for principals {}", roles, principals);
        return roles;
    }

    private void writeRoleAssignments(Session session, List<Role> roles) throws RepositoryException {
        Node node = session.getNode("/$configuration/roleAssignments");
        // Assignments are rebuilt from scratch out of the roles' principal lists.
        JcrUtils.clearProperties(node);
        // Turns role→principals into principal→roles, so each principal gets one property with all
        // its role ids.
        ListMultimap<String, Role> principalRole = buildMap(roles);
        for (String principal : principalRole.keySet()) {
            node.setProperty(
                JcrUtils.escapeIllegalJcrChars(principal),
                Permissions.joinRoles(Iterables.transform(principalRole.get(principal), new Function<Role, Integer>() {
                    @Override
                    public Integer apply(Role input) {
                        return input.getId();
                    }
                })));
        }
    }

    private ListMultimap<String, Role> buildMap(List<Role> roles) {
        // ArrayListMultimap keeps insertion order and duplicates, so a role listing a principal
        // twice yields its id twice.
        ArrayListMultimap<String, Role> principalToRoles = ArrayListMultimap.create();
        for (Role role : roles) {
            for (String principal : role.getPrincipalsAssigned()) {
                principalToRoles.put(principal, role);
            }
        }
        return principalToRoles;
    }

    private static final Logger logger = LoggerFactory.getLogger(RoleServiceImpl.class);
}
