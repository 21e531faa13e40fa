// Part of the stand-in for the Renterio platform: opens sessions on the one in-memory repository.
package org.renterio.ecm.core.api;

import java.util.function.Function;

public final class CoreInstance {

    private CoreInstance() {
    }

    public static CoreSession openSession(String user) {
        return new CoreSession(user);
    }

    /** Runs the function on a session of the system user, who has every right. */
    public static <T> T doPrivileged(CoreSession session, Function<CoreSession, T> function) {
        return function.apply(openSession("system"));
    }

}
