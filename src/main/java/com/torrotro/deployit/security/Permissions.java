/*
 * Static helpers for the security model. They turn an authentication into the principal names that
 * roles are assigned to, index roles by id, and convert a principal's role ids to and from a
 * comma-joined string.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class Permissions {
    /**
     * The user's name and the name of each granted authority, so a group the user is in counts as
     * a principal too.
     */
    public static Collection<String> authenticationToPrincipals(Authentication auth) {
        // The user's own name comes first and the authorities follow in their given order, so
        // admin with ROLE_ADMIN gives [admin, ROLE_ADMIN]. Duplicates are kept.
        List<String> principals = Lists.newArrayList(auth.getName());
        for (GrantedAuthority authority : auth.getAuthorities()) {
            principals.add(authority.getAuthority());
        }
        return principals;
    }

    public static ImmutableMap<Integer, Role> buildLookup(List<Role> roles) {
        // Guava's uniqueIndex throws on two roles with the same id and on a null id, so only roles
        // that already have ids may be passed.
        return Maps.uniqueIndex(roles, new Function<Role, Integer>() {
            @Override
            public Integer apply(Role input) {
                return input.getId();
            }
        });
    }

    /**
     * A principal's role ids are stored joined by commas.
     */
    public static Iterable<Integer> splitRoles(String roles) {
        // Empty pieces are dropped, so "1,,3" yields 1 and 3. The transform is lazy, so a
        // non-numeric piece throws NumberFormatException only when the result is iterated.
        return Iterables.transform(Splitter.on(',').omitEmptyStrings().split(roles), new Function<String, Integer>() {
            @Override
            public Integer apply(String input) {
                return Integer.valueOf(input);
            }
        });
    }

    public static String joinRoles(Iterable<Integer> roleIds) {
        // The inverse of splitRoles: [1, 3] becomes "1,3", and no ids give a string that
        // splitRoles reads back as no ids.
        return Joiner.on(',').join(roleIds);
    }
}
