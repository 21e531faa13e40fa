// Part of the stand-in for the Renterio platform: the rollback-only flag of the thread's transaction.
package org.renterio.runtime.transaction;

public final class TransactionHelper {

    private static final ThreadLocal<Boolean> ROLLBACK_ONLY = ThreadLocal.withInitial(() -> false);

    private TransactionHelper() {
    }

    public static boolean isTransactionMarkedRollback() {
        return ROLLBACK_ONLY.get();
    }

    public static void setTransactionRollbackOnly() {
        ROLLBACK_ONLY.set(true);
    }

    /** Ends the transaction: the next one is not marked for rollback. */
    public static void commitOrRollbackTransaction() {
        ROLLBACK_ONLY.remove();
    }

}
