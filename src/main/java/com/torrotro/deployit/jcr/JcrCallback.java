/*
 * Callback that JcrTemplate.execute hands a live session to; any RepositoryException it throws is
 * wrapped there.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Work done by {@link JcrTemplate} inside a session.
 */
public interface JcrCallback<T> {
    T doInJcr(Session session) throws RepositoryException;
}
