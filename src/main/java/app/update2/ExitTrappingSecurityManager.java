/*
 * Security manager that turns exit requests into a thrown ExitException and lets every permission
 * check pass except one whose name equals "exitVM", ignoring case.
 */
package app.update2;

import java.security.Permission;

class ExitTrappingSecurityManager extends SecurityManager {
    @Override // java.lang.SecurityManager
    public void checkPermission(Permission perm, Object context) {
        checkPermission(perm);
    }

    @Override // java.lang.SecurityManager
    public void checkPermission(Permission perm) {
        if (perm.getName().equalsIgnoreCase("exitVM")) {
            super.checkPermission(perm);
        }
    }

    @Override // java.lang.SecurityManager
    public void checkExit(int status) {
        // Runtime.exit calls this before halting, so the throw stops the exit and hands the status
        // to the code that catches it.
        throw new ExitException("exit", status);
    }
}
