package app.update;

import com.elviro.common.OsUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.log.LogConfig;

import updater.UpdateManager;

import org.apache.log4j.Logger;

/**
 * Runs the auto-update against the platform-specific update descriptor.
 */
public class AutoUpdater {

    private static Logger log = LogConfig.getLogger(AutoUpdater.class);

    /**
     * Part of the update descriptor name, for example vpn-x_update_macosx.xml.
     */
    private static String appName = "vpn-x";

    // Platform suffix of the update descriptor name
    private static String platformSuffix = "";

    public static String getPlatformSuffix() {
        return platformSuffix;
    }

    public static void setPlatformSuffix(String platformSuffix) {
        AutoUpdater.platformSuffix = platformSuffix;
    }

    private URL[] serverUrls = null;

    /**
     * Builds the update URL for the current platform and runs the update.
     *
     * @param args
     *            String[]
     */
    public static void checkUpdate(String[] args) {
        URL url;
        try {
            AutoUpdater updater = new AutoUpdater();
            if (OsUtils.isLinux()) {
                // The suffix is appended, not replaced, so it builds on any value set earlier
                // through setPlatformSuffix or a previous call.
                platformSuffix += "_linux";
            }

            if (OsUtils.isFreeBsd()) {
                platformSuffix += "_freebsd";
            }

            if (OsUtils.isMacOs()) {
                platformSuffix += "_macosx";
            }

            url = null;
            // The updateUrl system property replaces the base and must end with "/". The
            // descriptor name follows it directly.
            url = new URL(System.getProperty("updateUrl", "https://updates.example/download/")
                    + appName + "_update"
                    + platformSuffix + ".xml");

            updater.setServerUrls(new URL[] { url });
            updater.runUpdate();
        } catch (MalformedURLException ex) {
            // A malformed URL ends the update check silently.
            return;
        }
    }

    /**
     * setServerUrls must be called first, or this throws an Error. Failures inside the update are
     * logged and not rethrown.
     */
    public void runUpdate() {
        if (serverUrls == null) {
            throw new Error(
                    "Set the server list by calling setUpdataFrom(URL[] list)");
        }

        try {
            File libDir = getLibDirectory();
            // The application directory is the working directory itself, and it is what
            // UpdateManager updates.
            File appDir = getAppDirectory();
            UpdateManager.getInstance()
                    .update(serverUrls, appDir);
        } catch (Exception ex) {
            log.error(
                    "Cann't execute auto-update.Pleae download the new version manully.",
                    ex);
        }
    }

    private File getLibDirectory() throws Exception {

        String dir = System.getProperty("user.dir");
        return new File(dir + File.separator + "lib");
    }

    private File getAppDirectory() throws Exception {

        String dir = System.getProperty("user.dir");
        return new File(dir);
    }


    /**
     * Check if the url is in a jar, if so, return the jar.
     *
     * @param url
     *            URL
     * @return String
     */
    private static String resolveLibraryPath(URL url) {

        {
            URL _url = url;
            String path = _url.toExternalForm();
            String rest = null;
            // A URL counts as pointing into a jar if it contains ".jar!" or starts with the jar:
            // scheme.
            boolean jar = path.indexOf(".jar!") > 0 || path.startsWith("jar:");

            if (jar) {
                try {
                    // Resolving "/" against a jar URL gives the jar's root, and the file part ends
                    // with "!/" after the jar path.
                    rest = new URL(_url, "/").getFile();
                    if (rest.endsWith("!/")) {
                        // drop the trailing "!/" of the jar pointer
                        rest = rest.substring(0, (rest.length() - 2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                rest = path;
            }

            // strip the "file:" prefix to get a file name
            if (rest.startsWith("file:")) {
                // This strips six characters, which is "file:/", so "file:/x/a.jar" becomes
                // "x/a.jar". The leading slash is put back below if that relative path does not
                // exist.
                rest = rest.substring("file:".length() + 1);
            }

            path = rest;
            String filePath = rest;

            File f = new File(filePath);
            if (!f.exists()) {
                try {
                    filePath = "/" + URLDecoder.decode(filePath, "UTF-8");
                    f = new File(filePath);
                } catch (UnsupportedEncodingException e) {
                    filePath = "/" + filePath;
                    f = new File(filePath, "UTF-8");
                }
            }
            if (!jar) {
                // For a non-jar location, the result is three directory levels above the resolved
                // file, so the path needs at least three parent components.
                f = f.getParentFile().getParentFile().getParentFile();
            }

            if (!f.exists()) {
                System.out.println("PANIC: no library " + f.getAbsolutePath()
                        + " as from " + url.toExternalForm());
            }

            return f.getAbsolutePath();
        }
    }

    public void setServerUrls(URL[] serverUrls) {
        this.serverUrls = serverUrls;
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String appName) {
        AutoUpdater.appName = appName;
    }

    /**
     * Loads class bytes from a jar file, or from a jar nested inside it, with the system class
     * loader as parent.
     */
    private class JarClassLoader extends ClassLoader {
        final String jarPath;
        final String entryPath;

        private String getJarPath() {
            return jarPath;
        }

        private JarClassLoader(String jarPath, String entryPath) {
            super(getSystemClassLoader());
            this.jarPath = jarPath;
            this.entryPath = entryPath;
        }

        private JarClassLoader(String jarPath) {
            super(getSystemClassLoader());
            this.jarPath = jarPath;
            this.entryPath = null;
        }

        @Override
        public Class findClass(String name) throws ClassNotFoundException {
            try {
                byte[] b1 = null;
                if (entryPath != null) {
                    b1 = readNestedClassBytes(jarPath, entryPath, name);
                } else {
                    b1 = readClassBytes(jarPath, name);
                }
                // Any failure while reading is reported as ClassNotFoundException.
                return defineClass(name, b1, 0, b1.length);
            } catch (Exception e) {
                throw new ClassNotFoundException("Cannot load " + name);
            }
        }

        protected byte[] readClassBytes(String jarName, String className)
            throws ClassNotFoundException, IOException {

            className = className.replace('.', '/');
            className += ".class";

            ZipEntry entry;
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(jarName)));
            entry = zis.getNextEntry();
            // Entries are matched by name suffix, and the first match wins.
            while (entry != null && !entry.getName().endsWith(className)) {
                entry = zis.getNextEntry();
            }

            if (entry == null) {
                throw new ClassNotFoundException(className + " not found in "
                        + jarName);
            }

            // The stream is positioned at the matched entry, so readAll returns only that entry's
            // bytes.
            return readAll(zis);
        }

        protected byte[] readNestedClassBytes(String outerJar, String innerJar, String className)
            throws Exception {

            if (innerJar == null) {
                return readClassBytes(outerJar, className);

            } else {

                if (!innerJar.startsWith("/")) {
                    innerJar = "/" + innerJar;
                }

                className = className.replace('.', '/');
                className = className + ".class";

                ZipEntry entry;
                ZipInputStream zis;
                // When the outer path already ends with the inner name, the outer file is read as
                // the inner jar.
                if (outerJar.endsWith(innerJar)) {

                    zis = new ZipInputStream(new BufferedInputStream(
                            new FileInputStream(outerJar)));
                } else {
                    zis = new ZipInputStream(new BufferedInputStream(
                            new FileInputStream(outerJar)));
                    entry = zis.getNextEntry();
                    while (entry != null && !entry.getName().endsWith(innerJar)) {
                        entry = zis.getNextEntry();
                    }

                    if (entry == null) {
                        throw new ClassNotFoundException(innerJar + " not found in " + outerJar);
                    }

                    // Wrapping the stream that is positioned at the inner entry reads the nested
                    // jar without extracting it.
                    zis = new ZipInputStream(zis);
                }
                System.out.println(innerJar + " found and opened.");

                entry = zis.getNextEntry();
                while (entry != null && !entry.getName().endsWith(className)) {
                    entry = zis.getNextEntry();
                }

                if (entry == null) {
                    throw new ClassNotFoundException(className + " not found in "
                            + outerJar + "/" + innerJar);
                }
                return readAll(zis);
            }
        }

        private ZipInputStream openJarStream() throws Exception {

            ZipInputStream stream = null;
            if (this.entryPath == null) {
                stream = new ZipInputStream(new BufferedInputStream(
                        new FileInputStream(jarPath)));

            } else {

                if (jarPath.endsWith(entryPath)) {

                    stream = new ZipInputStream(new BufferedInputStream(
                            new FileInputStream(jarPath)));

                } else {

                    stream = new ZipInputStream(new BufferedInputStream(
                            new FileInputStream(jarPath)));
                    ZipEntry entry = stream.getNextEntry();
                    while (entry != null && !entry.getName().endsWith(entryPath)) {
                        entry = stream.getNextEntry();
                    }

                    if (entry == null) {
                        throw new ClassNotFoundException(entryPath + " not found in " + jarPath);
                    }

                    stream = new ZipInputStream(stream);

                }
            }
            return stream;
        }

        private byte[] readAll(InputStream is) throws IOException {

            // 2000 is only the starting capacity. The buffer grows as the entry is read byte by
            // byte.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(2000);
            for (;;) {
                int c = is.read();
                if (c == -1) {
                    break;
                }
                bos.write(c);
            }

            return bos.toByteArray();
        }

        @Override
        public String toString() {
            return "jarLoader " + jarPath + " - " + entryPath;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            try {
                ZipInputStream stream = new ZipInputStream(
                        new BufferedInputStream(new FileInputStream(jarPath)));
                ZipEntry entry = stream.getNextEntry();
                while (entry != null && !entry.getName().endsWith(name)) {
                    entry = stream.getNextEntry();
                }

                if (entry == null) {
                    return super.getResourceAsStream(name);
                } else {
                    // The returned stream is positioned at the entry, and the caller becomes
                    // responsible for closing it.
                    return stream;
                }

            } catch (Exception e) {
                e.printStackTrace();
                e.printStackTrace();
                return super.getResourceAsStream(name);
            }
        }

        private InputStream openResourceStream(String name) {
            try {
                ZipInputStream stream = new ZipInputStream(
                        new BufferedInputStream(new FileInputStream(jarPath)));
                ZipEntry entry = stream.getNextEntry();
                while (entry != null && !entry.getName().endsWith(name)) {
                    entry = stream.getNextEntry();
                }

                if (entry == null) {
                    return null;
                } else {
                    return stream;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public URL getResource(String name) {
            URL url = null;
            try {
                InputStream is = getResourceAsStream(name);
                if (is != null) {
                    url = new URL("jar:file:/" + jarPath + "!/" + name);
                }
            } catch (Exception ex) {
                // Nothing to do,because returned url =
                // super.getResource(name)
            }
            // When this jar has no such entry, the lookup falls back to the parent loader.
            return (url != null) ? (url) : (super.getResource(name));
        }

    }

}
