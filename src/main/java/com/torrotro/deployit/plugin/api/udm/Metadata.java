/*
 * Holds repository metadata types. The nested enum names the three top-level CI roots, and each
 * root's node name is the first path segment of the ids under it.
 */
package com.torrotro.deployit.plugin.api.udm;

public class Metadata {
    /**
     * The roots of the repository's CI tree. Ids of CIs under a root start with its node name, as
     * in "Environments/dev".
     */
    public enum ConfigurationItemRoot {
        APPLICATIONS("Applications"), ENVIRONMENTS("Environments"), INFRASTRUCTURE("Infrastructure");

        private final String rootNodeName;

        private ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
