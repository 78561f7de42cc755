// Stand-in for the host's API: runs work inside a transaction, one at a time.
package com.atlassian.sal.api.transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionTemplate {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionTemplate.class);

    /** Runs the callback and returns its result; its exceptions reach the caller. */
    public synchronized <T> T execute(TransactionCallback<T> callback) {
        LOG.debug("Transaction begins");
        try {
            return callback.doInTransaction();
        } finally {
            LOG.debug("Transaction ends");
        }
    }
}
