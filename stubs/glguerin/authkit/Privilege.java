// Stand-in for the AuthKit library's glguerin.authkit.Privilege (a named
// macOS authorization right, e.g. "system.privilege.admin").
package glguerin.authkit;

public class Privilege {
    private final String name;

    public Privilege(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
