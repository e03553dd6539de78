/*
 * Wraps one unit of repository work. Each execute call logs a fresh session in with the fixed
 * credentials, hands it to a JcrCallback and logs it out, turning repository errors into unchecked
 * ones.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs callbacks in a session of the repository that the calling server hands in.
 */
public class JcrTemplate {
    private final Repository repository;
    private final Credentials credentials;

    public JcrTemplate(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    /**
     * Logs a session in, runs the callback and always logs the session out. A RepositoryException
     * is rethrown unchecked.
     */
    public <T> T execute(JcrCallback<T> callback) {
        try {
            Session session = repository.login(credentials);
            try {
                return callback.doInJcr(session);
            } finally {
                // Runs even when the callback throws, so no session outlives the call; a callback
                // must not keep the session after it returns.
                session.logout();
            }
        } catch (RepositoryException e) {
            // Also catches a failed login, in which case there is no session to log out.
            // RuntimeExceptions from the callback pass through unwrapped.
            throw new RuntimeException(e);
        }
    }
}
