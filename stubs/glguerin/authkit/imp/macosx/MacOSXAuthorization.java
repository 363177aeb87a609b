// Stand-in for the AuthKit library's glguerin.authkit.imp.macosx.MacOSXAuthorization
// (macOS Authorization Services through JNI). Here: a privilege is available when
// the program runs as root, authorize() cannot ask for a password and refuses
// otherwise, and execPrivileged() runs the command with the program's own rights.
package glguerin.authkit.imp.macosx;

import java.io.IOException;
import java.io.UncheckedIOException;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;

public class MacOSXAuthorization implements Authorization {
    public boolean isAvailable(Privilege privilege) {
        return "root".equals(System.getProperty("user.name"));
    }

    public void authorize(Privilege privilege, boolean interactive) {
        if (!isAvailable(privilege)) {
            throw new SecurityException("not authorized: " + privilege.getName());
        }
    }

    public Process execPrivileged(String[] command) {
        try {
            return Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
