// Stand-in for the host's API: work to be done inside a transaction.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {

    T doInTransaction();
}
