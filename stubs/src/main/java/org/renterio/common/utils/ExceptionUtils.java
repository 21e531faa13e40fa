// Part of the stand-in for the Renterio platform: exception helpers.
package org.renterio.common.utils;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /** Sets the interrupt flag again and throws when the exception or one of its causes is an interruption. */
    public static void checkInterrupt(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted", t);
            }
        }
    }

}
