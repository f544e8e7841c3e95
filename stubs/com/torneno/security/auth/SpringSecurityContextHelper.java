// Stand-in for the host platform's SpringSecurityContextHelper: sign-in is not rebuilt, so the code
// simply runs.
package com.torneno.security.auth;

import java.util.function.Supplier;

public final class SpringSecurityContextHelper {
    private SpringSecurityContextHelper() {
    }

    public interface RunnableWithException {
        void run() throws Exception;
    }

    public static void runAsAdmin(Runnable runnable) {
        runnable.run();
    }

    public static <T> T runAsAdmin(Supplier<T> supplier) {
        return supplier.get();
    }

    public static void runRunnableAsAdminWithException(RunnableWithException runnable) throws Exception {
        runnable.run();
    }
}
