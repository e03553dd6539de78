/*
 * Mutable holder for a role. The name is fixed, the id may be set after construction, and the
 * principals list is handed out live for callers to edit.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A named role with the principals (users and groups) assigned to it.
 */
public class Role {
    private Integer id;
    private final String name;
    private final List<String> principalsAssigned = Lists.newArrayList();

    public Role(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the list itself, so adding to it changes the role.
     */
    public List<String> getPrincipalsAssigned() {
        return principalsAssigned;
    }
}
