/*
 * Holder for a package name, version and URL list, all null by default; fromFile returns a new
 * instance with those fields still null.
 */
package app.update2;

import java.io.File;
import java.net.URL;

public class PackageDescriptor {
    public String name = null;
    public String version = null;
    public URL[] urls = null;

    public static PackageDescriptor fromFile(File file) throws Exception {
        return new PackageDescriptor();
    }
}
