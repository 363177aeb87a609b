// Stand-in for the AuthKit library's glguerin.authkit.Authorization (macOS
// privileged execution; not on Maven Central). Members Launcher calls only.
package glguerin.authkit;

public interface Authorization {
    boolean isAvailable(Privilege privilege);

    void authorize(Privilege privilege, boolean interactive);

    Process execPrivileged(String[] command);
}
