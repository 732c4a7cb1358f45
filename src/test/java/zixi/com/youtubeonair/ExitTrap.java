package zixi.com.youtubeonair;

import java.security.Permission;

/**
 * Turns the app's System.exit into a SecurityException, so a test sees the app end itself and
 * lives on. The test runner's own exit passes.
 */
public class ExitTrap extends SecurityManager {
    public static volatile int exits;

    public static void install() {
        exits = 0;
        if (!(System.getSecurityManager() instanceof ExitTrap))
            System.setSecurityManager(new ExitTrap());
    }

    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkExit(int status) {
        for (StackTraceElement e : new Throwable().getStackTrace())
            if (e.getClassName().startsWith("org.apache.maven.surefire"))
                return;
        exits++;
        throw new SecurityException("System.exit(" + status + ")");
    }
}
