/*
 * Answers questions about the running operating system and JVM from Java system properties. The
 * Linux, Mac, FreeBSD, Solaris, Android, MIPS, 64-bit and Windows NT family results, plus the Java
 * version, are read by init, which the static block runs at class load, and then kept in static
 * flags. The individual Windows name checks and the version-based checks read the properties on
 * every call. compareVersion supplies the dotted-number ordering that the Windows and Mac version
 * checks depend on.
 */
package com.elviro.common;

import java.io.File;

public class OsUtils
{
    // ////////////////////////////////////
    // cached values
    // ////////////////////////////////////
    private static final String OS_NAME_KEY = "os.name";
    private static final String OS_ARCH_KEY = "os.arch";
    private static final String DATA_MODEL_KEY = "sun.arch.data.model";

    private static boolean windowsNtFlag = false;
    private static boolean windowsNtFamily = false;
    private static boolean linux = false;
    private static boolean macOs = false;
    private static boolean freeBsd = false;
    private static boolean solaris = false;
    private static boolean android = false;
    private static boolean mips = false;
    private static boolean is64Bit = false;
    private static String javaVersion = null;

    static
    {
        init();
    }

    /**
     * Can be called again to recompute the cached flags. android is derived from linux, so linux
     * must be assigned first.
     */
    public static void init()
    {
        // The NT family covers the exact names listed plus any Windows name whose os.version is at
        // least 5.1, so a newer release counts without a name check of its own.
        windowsNtFamily = isWindowsNt() || isWindows2000() || isWindowsXp() || isWindows2003() || isWindowsVista()
                || isWindowsXpOrLater();

        linux = "Linux".equalsIgnoreCase(System.getProperty(OS_NAME_KEY));
        macOs = "Mac OS X".equalsIgnoreCase(System.getProperty(OS_NAME_KEY));
        freeBsd = "freebsd".equalsIgnoreCase(System.getProperty(OS_NAME_KEY));
        solaris = "Solaris".equalsIgnoreCase(System.getProperty(OS_NAME_KEY))
                || "SunOS".equalsIgnoreCase(System.getProperty(OS_NAME_KEY));

        // Any os.arch containing mips counts, so mips64el matches as well as mips.
        mips = System.getProperty(OS_ARCH_KEY).indexOf("mips") >= 0;

        // Only an exact "64" in sun.arch.data.model sets the flag; a JVM without that property
        // reports false.
        is64Bit = "64".equals(System.getProperty(DATA_MODEL_KEY));

        android = linux && System.getProperty("java.runtime.name").indexOf("Android") >= 0;
        javaVersion = System.getProperty("java.version");
    }

    /**
     * True for the 95, 98 and ME names or when the NT family flag is set.
     */
    public static boolean isWindows()
    {
        return (isWindows9x() || isWindowsNtFamily());
    }

    public static boolean isWindowsNtFamily()
    {
        return windowsNtFamily;
    }

    public static String getOsName()
    {
        return System.getProperty(OS_NAME_KEY);
    }

    public static String getOsVersion()
    {
        return System.getProperty("os.version");
    }

    public static boolean isWindows9x()
    {
        return isWindows95() || isWindows98() || isWindowsMe();
    }

    public static boolean isWindows95()
    {
        return ("Windows 95".equalsIgnoreCase(System.getProperty(OS_NAME_KEY)));
    }

    public static boolean isWindows98()
    {
        return ("Windows 98".equalsIgnoreCase(System.getProperty(OS_NAME_KEY)));
    }

    public static boolean isWindowsMe()
    {
        return ("Windows ME".equalsIgnoreCase(System.getProperty(OS_NAME_KEY)));
    }

    public static boolean isWindowsNt()
    {
        return ("Windows NT".equalsIgnoreCase(System.getProperty(OS_NAME_KEY)));
    }

    public static boolean isWindows2000()
    {
        return ("Windows 2000".equalsIgnoreCase(System.getProperty(OS_NAME_KEY)));
    }

    /**
     * Matches any os.name starting with Windows, then compares os.version; 6.1 passes because 6
     * beats 5 at the first segment.
     */
    public static boolean isWindowsXpOrLater()
    {
        if (System.getProperty(OS_NAME_KEY).startsWith("Windows"))
        {
            return compareVersion(getOsVersion(), "5.1") >= 0;
        }

        return false;
    }

    /**
     * Same test as isWindowsXpOrLater with 6.0 as the threshold; isWindows7OrLater uses 6.1.
     */
    public static boolean isWindowsVistaOrLater()
    {
        if (System.getProperty(OS_NAME_KEY).startsWith("Windows"))
        {
            return compareVersion(getOsVersion(), "6.0") >= 0;
        }

        return false;
    }

    public static boolean isWindows7OrLater()
    {
        if (System.getProperty(OS_NAME_KEY).startsWith("Windows"))
        {
            return compareVersion(getOsVersion(), "6.1") >= 0;
        }

        return false;
    }

    public static boolean isWindowsXp()
    {
        return ("Windows XP".equalsIgnoreCase(System.getProperty(OS_NAME_KEY)));
    }

    /**
     * Also requires sun.os.patch.level to equal Service Pack 3, ignoring case.
     */
    public static boolean isWindowsXpSp3()
    {
        return ("Windows XP".equalsIgnoreCase(System.getProperty(OS_NAME_KEY)))
                && System.getProperty("sun.os.patch.level").equalsIgnoreCase("Service Pack 3");
    }

    public static boolean isWindows2003()
    {
        return ("Windows 2003".equalsIgnoreCase(System.getProperty(OS_NAME_KEY)));
    }

    public static boolean isWindowsVista()
    {
        return ("Windows Vista".equalsIgnoreCase(System.getProperty(OS_NAME_KEY)));
    }

    public static boolean isLinux()
    {
        return linux;
    }

    public static boolean isAndroid()
    {
        return android;
    }

    public static boolean isFreeBsd()
    {
        return freeBsd;
    }

    /**
     * Compares dot-separated numeric segments left to right and returns at the first difference:
     * "10.12" against "10.10" ties on 10, then 12 beats 10 and gives 1. Identical strings return 0
     * before any parsing; null throws RuntimeException and a non-numeric segment throws
     * NumberFormatException.
     */
    public static int compareVersion(String version1, String version2)
    {
        if (version1 == null || version2 == null)
        {
            throw new RuntimeException("The version parameter is error! Please check :" + version1 + "/" + version2);
        }

        if (version1.equals(version2))
        {
            return 0;
        }

        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        int index = 0;

        // 获取最小长度值
        int minLen = version1Array.length > version2Array.length ? version2Array.length : version1Array.length;

        while (index < minLen)
        {
            int version1Int = Integer.parseInt(version1Array[index]);
            int version2Int = Integer.parseInt(version2Array[index]);

            if (version1Int > version2Int)
                return 1;

            if (version1Int < version2Int)
                return -1;

            index++;
        }

        if (version1.length() > version2.length())
        {
            return 1;
        }

        return -1;
    }

    public static boolean isMacOs106OrLater()
    {
        return OsUtils.isMacOsAtLeast("10.6");
    }

    /**
     * Returns false on any non-Mac system before os.version is parsed, so the comparison only ever
     * sees Mac version strings.
     */
    public static boolean isMacOsAtLeast(String version)
    {
        if (!OsUtils.isMacOs())
        {
            return false;
        }

        return OsUtils.compareVersion(OsUtils.getOsVersion(), version) >= 0;
    }

    public static boolean isMacOs107OrLater()
    {
        return OsUtils.isMacOsAtLeast("10.7");
    }

    public static boolean isMacOs()
    {
        return macOs;
    }

    public static boolean isMacOsName(String osName)
    {
        return "Mac OS X".equalsIgnoreCase(osName);
    }

    public static boolean isSolaris()
    {
        return solaris;
    }

    public static String getJavaVersion()
    {
        return javaVersion;
    }

    public static String getOsArch()
    {
        return System.getProperty(OS_ARCH_KEY);
    }

    public static boolean isMips()
    {
        return mips;
    }

    /** whether a splash window has to be raised/lowered by hand (not on Mac OS) */
    public static boolean needsWindowReorder()
    {
        return !macOs;
    }

    public static boolean is64BitJvm()
    {
        return is64Bit;
    }

    /**
     * Checks run in order: any system outside the NT family returns false; a data model containing
     * 64 or a working directory path containing (x86) returns true. Otherwise the answer is
     * whether windows_driver/tap0901.sys exists under the working directory.
     */
    public static boolean isTapDriverInstalled()
    {
        if (!isWindowsNtFamily())
            return false;

        if (System.getProperty("sun.arch.data.model").contains("64"))
        {
            return true;
        }

        String userDir = System.getProperty("user.dir");
        if (userDir.contains("(x86)"))
        {
            return true;
        }

        String driverName = userDir + File.separator + "windows_driver" + File.separator + "tap0901.sys";
        File tapSysFile = new File(driverName);
        if (tapSysFile.exists())
        {
            return true;
        }

        return false;
    }

    /**
     * Prints 1 for the sample pair, as traced in compareVersion.
     */
    public static void main(String[] args)
    {
        System.out.println(OsUtils.compareVersion("10.12", "10.10"));
    }

}
