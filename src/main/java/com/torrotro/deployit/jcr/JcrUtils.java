/*
 * Static helpers over JCR nodes. forEachNonJcrProperty gathers a node's properties outside the
 * jcr: prefix and then hands each one to a callback. clearProperties uses it to remove them, and
 * escapeIllegalJcrChars turns any string into a legal JCR name.
 */
package com.torrotro.deployit.jcr;

import com.google.common.collect.Lists;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.util.Text;

public class JcrUtils {
    /**
     * Works like a function that may throw RepositoryException; a throw stops the remaining calls.
     */
    public interface Callback<T> {
        void apply(T input) throws RepositoryException;
    }

    /**
     * Calls back for each property of the node outside the jcr: namespace.
     */
    public static void forEachNonJcrProperty(Node node, Callback<Property> callback) throws RepositoryException {
        // Collected first, so a callback may remove the property it is given.
        List<Property> properties = Lists.newArrayList();
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            // A prefix test on the name, so "jcr:primaryType" is skipped and a property named
            // "roles" is kept.
            if (!property.getName().startsWith("jcr:")) {
                properties.add(property);
            }
        }
        for (Property property : properties) {
            callback.apply(property);
        }
    }

    public static void clearProperties(Node node) throws RepositoryException {
        forEachNonJcrProperty(node, new Callback<Property>() {
            @Override
            public void apply(Property input) throws RepositoryException {
                // Properties under jcr: are left in place, so the node keeps its type.
                input.remove();
            }
        });
    }

    public static String escapeIllegalJcrChars(String name) {
        // Delegates to Jackrabbit's Text, which escapes the characters a JCR name cannot hold,
        // such as a colon.
        return Text.escapeIllegalJcrChars(name);
    }
}
