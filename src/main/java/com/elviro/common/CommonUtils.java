/*
 * Static helpers used across the program: parsing and sorting, formatting the current time, Unix
 * timestamps, durations and file sizes as text, placing and enabling Swing components, resolving
 * host names, loading properties files, raising default UI font sizes and starting a class from a
 * path. The methods hold no shared state apart from the logger, and each date formatter is created
 * per call. formatUnixTime, formatUnixTimestamp and formatTime all end in formatDate, and
 * setDefaultFontSize consults OsUtils for the platform.
 */
package com.elviro.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

import app.i18n.ResourceManager;
import app.log.LogConfig;

public class CommonUtils
{

    static private Logger LOG = LogConfig.getLogger(CommonUtils.class);

    /**
     * These codes pick patterns in formatDate and formatCurrentDate: 1 gives yyyy-MM-dd, 3 gives
     * yyyy-MM-dd HH:mm:ss and 5 gives HH:mm:ss.
     */
    public static final int DATE_ONLY = 1, TIME_ONLY = 5, DATE_TIME = 3;

    /**
     * Returns the integer before the first "<->", trimmed, so "12 <-> name" gives 12. Without the
     * separator, substring receives -1 and throws; a non-numeric prefix throws
     * NumberFormatException.
     */
    public static Integer parseIdPart(String str)
    {
        String strInteger = str.substring(0, str.indexOf("<->"));
        strInteger = strInteger.trim();
        return Integer.valueOf(strInteger);
    }

    /**
     * Sorts in place through an array copy: the Vector is emptied and refilled in
     * DefaultComparator order, and the same instance is returned.
     */
    public static Vector sortVector(Vector list)
    {
        Object[] array = list.toArray();
        int size = array.length;
        java.util.Arrays.sort(array, new DefaultComparator());
        list.removeAllElements();
        for (int i = 0; i < size; i++)
            list.addElement(array[i]);

        return list;
    }

    /**
     * Same refill as sortVector but ordered by the given comparator; a null comparator makes
     * Arrays.sort fall back to natural ordering.
     */
    public static Vector sortVectorWith(Vector list, Comparator com)
    {
        Object[] array = list.toArray();
        int size = array.length;
        java.util.Arrays.sort(array, com);
        list.removeAllElements();
        for (int i = 0; i < size; i++)
            list.addElement(array[i]);

        return list;
    }

    public static boolean isNonZero(int num)
    {
        if (num == 0)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Only null or a string that trims to exactly "0" counts as zero; "00" and "" both return
     * true.
     */
    public static boolean isNonZeroString(String str)
    {
        if (str == null)
        {
            return false;
        } else if (str.trim().equals("0"))
        {
            return false;
        } else
        {
            return true;
        }
    }

    public static int boolToInt(boolean val)
    {
        if (val)
            return 1;
        else
            return 0;

    }

    /**
     * Left-pads to three characters: "7" becomes "007" and "42" becomes "042". Null, empty and
     * strings of three or more characters come back unchanged.
     */
    public static String padZeros(String str)
    {
        if (str == null)
            return str;

        int len = str.length();

        if (len == 0)
        {
            return str;
        } else if (len == 1)
        {
            return "00" + str;
        } else if (len == 2)
        {
            return "0" + str;
        } else if (len == 3)
        {
            return str;
        } else
            return str;
    }

    /**
     * Codes 0, 1 and 3 to 11 each have their own pattern; anything else, including 2, falls back
     * to yyyy-MM-dd-HH-mm-ss. A new SimpleDateFormat per call means no formatter instance is
     * shared between callers.
     */
    public static String formatCurrentDate(int precision)
    {
        Date currentTime = new Date();
        SimpleDateFormat formatter = null;
        if (precision == 0)
            formatter = new SimpleDateFormat("yyyy-MM-dd-HH");
        else if (precision == 1)
            formatter = new SimpleDateFormat("yyyy-MM-dd");
        else if (precision == 3)
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        else if (precision == 4)
            formatter = new SimpleDateFormat("HH:mm");
        else if (precision == 5)
            formatter = new SimpleDateFormat("HH:mm:ss");
        else if (precision == 6)
            formatter = new SimpleDateFormat("yyyy");
        else if (precision == 7)
            formatter = new SimpleDateFormat("MM");
        else if (precision == 8)
            formatter = new SimpleDateFormat("dd");
        else if (precision == 9)
            formatter = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss");
        else if (precision == 10)
            formatter = new SimpleDateFormat("yyyyMMdd");
        else if (precision == 11)
            formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        else
            formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String date = formatter.format(currentTime);
        return date;
    }

    /**
     * 变换unix时间
     * 
     * @param precision
     * @return
     */
    public static String formatUnixTime(String unixStr, int precision)
    {
        long unixTimestamp = 0;
        try
        {
            // The string holds seconds, multiplied by 1000 for the millisecond Date constructor,
            // so "60" becomes 60000. Text that does not parse is logged and replaced by the
            // current time, but a null string is not caught, since trim throws first.
            unixTimestamp = Long.parseLong(unixStr.trim()) * 1000;
        } catch (NumberFormatException ne)
        {
            LOG.error("unix string is :/" + unixStr + "/", ne);
            unixTimestamp = System.currentTimeMillis();
        }
        return formatTime(unixTimestamp, precision);
    }

    /**
     * 变换unix时间戳成“yyyy-MM-dd HH:mm:ss”格式的字符串
     */
    public static String formatUnixTimestamp(String unixStr)
    {
        return formatUnixTime(unixStr, DATE_TIME);
    }

    /**
     * Wraps the millisecond value in a Date and hands it to formatDate, so only codes 0, 1, 3, 4
     * and 5 have their own patterns here.
     */
    public static String formatTime(long time, int precision)
    {
        Date _date = new Date(time);

        String _str = formatDate(_date, precision);

        return _str;
    }

    /**
     * 总时间 格式化为 2 day 3 hour 30 minutes 36 seconds
     * 
     * @param duration
     * @return
     */
    public static String formatDuration(long duration)
    {
        // Splits whole seconds into units and drops leftover milliseconds. For 93784000 ms, 93784
        // s gives 1 day; the 7384 s left give 2 hours; 184 s give 3 minutes, and 4 seconds remain.
        long totalSeconds = duration / 1000;
        long day, hour, minute, second;
        day = totalSeconds / (60 * 60 * 24);
        hour = (totalSeconds % (60 * 60 * 24)) / (60 * 60);
        minute = (totalSeconds % (60 * 60)) / 60;
        second = totalSeconds % 60;

        final String dayStr = ResourceManager.getDefaultString("day");
        final String hourStr = ResourceManager.getDefaultString("hour");
        final String minuteStr = ResourceManager.getDefaultString("minute");
        final String secondStr = ResourceManager.getDefaultString("second");

        // Zero units are left out and each shown part ends in a space, so the result has a
        // trailing space and a duration under one second yields an empty string.
        String dayShow = day == 0 ? "" : day + " " + dayStr + " ";
        String hourShow = hour == 0 ? "" : hour + " " + hourStr + " ";
        String minuteShow = minute == 0 ? "" : minute + " " + minuteStr + " ";
        String secondShow = second == 0 ? "" : second + " " + secondStr + " ";

        return dayShow + hourShow + minuteShow + secondShow;
    }

    /**
     * Codes 0, 1, 3, 4 and 5 have their own patterns; every other code, including 6 to 11 that
     * formatCurrentDate accepts, gives yyyy-MM-dd-HH-mm-ss.
     */
    public static String formatDate(Date currentTime, int precision)
    {
        SimpleDateFormat formatter = null;
        if (precision == 0)
        {
            // By hour
            formatter = new SimpleDateFormat("yyyy-MM-dd-HH");
        } else if (precision == 1)
        {
            // By day
            formatter = new SimpleDateFormat("yyyy-MM-dd");
        } else if (precision == 3)
        {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } else if (precision == 4)
        {
            formatter = new SimpleDateFormat("HH:mm");
        } else if (precision == 5)
        {
            formatter = new SimpleDateFormat("HH:mm:ss");
        } else
            formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        String date = formatter.format(currentTime);
        return date;
    }

    /**
     * "date1" and "date2" have the format "yyyy-MM-dd HH:mm:ss"
     * 
     */
    public static long secondsBetween(String date1, String date2)
    {

        Date time1 = new Date();
        Date time2 = new Date();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long seconds = 0;
        try
        {
            time1 = formatter.parse(date1);
            time2 = formatter.parse(date2);
            // The result is date2 minus date1 in whole seconds, negative when date2 is earlier, so
            // two times one minute apart give 60; any parse failure returns -1 instead.
            seconds = (time2.getTime() - time1.getTime()) / 1000;
        } catch (Exception e)
        {
            return -1;
        }

        return seconds;
    }

    /**
     * Centres using a size clamped to the screen, so an oversized component lands at 0 rather than
     * a negative offset; the component itself is never resized. An 800x600 component on a
     * 1920x1080 screen goes to (560, 240).
     */
    public static void centerOnScreen(Component c)
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension compSize = c.getSize();

        if (compSize.height > screen.height)
        {
            compSize.height = screen.height;
        }

        if (compSize.width > screen.width)
        {
            compSize.width = screen.width;
        }

        c.setLocation((screen.width - compSize.width) / 2, (screen.height - compSize.height) / 2);
    }

    /**
     * Because (0, 0) counts as unset, a location of exactly the screen origin is never applied;
     * the component is centred instead.
     */
    public static void setLocationOrCenter(Component c, Point p)
    {
        if (p == null || (p.getX() == 0 && p.getY() == 0))
        {// 如果位置为null或都为0(可能没有设置过)
            CommonUtils.centerOnScreen(c);
        } else
        {
            c.setLocation(p);
        }
    }

    /**
     * Only JComponent children are switched and descended into; plain AWT children, their contents
     * and the container itself keep their state.
     */
    public static void setEnabledRecursive(Container container, boolean flag)
    {
        Component[] components = container.getComponents();
        for (int i = 0; i < components.length; i++)
        {
            Component component = components[i];
            if (component instanceof JComponent)
            {
                ((JComponent) component).setEnabled(flag);
                setEnabledRecursive((JComponent) component, flag);
            }
        }
    }

    /**
     * Walks the parent chain starting at the component itself and returns the first JDialog, or
     * null once the top is passed without one.
     */
    public static JDialog getAncestorDialog(Component component)
    {
        if (component == null)
        {
            return null;
        } else if (component instanceof JDialog)
        {
            return (JDialog) (component);
        } else
        {
            return getAncestorDialog(component.getParent());
        }
    }

    /**
     * Same walk, stopping at the first Frame; a JDialog on the chain is passed over.
     */
    public static Frame getAncestorFrame(Component component)
    {
        if (component == null)
        {
            return null;
        } else if (component instanceof Frame)
        {
            return (Frame) (component);
        } else
        {
            return getAncestorFrame(component.getParent());
        }
    }

    /**
     * Same walk, stopping at the first Window of any kind.
     */
    public static Window getAncestorWindow(Component component)
    {
        if (component == null)
        {
            return null;
        } else if (component instanceof Window)
        {
            return (Window) (component);
        } else
        {
            return getAncestorWindow(component.getParent());
        }
    }

    /**
     * An unresolvable name is rethrown unchanged; a literal IP address is only checked for format,
     * with no lookup.
     */
    public static InetAddress resolveHost(String hostNameOrIp) throws java.net.UnknownHostException
    {
        InetAddress inetAddress = null;
        try
        {
            inetAddress = InetAddress.getByName(hostNameOrIp);
        } catch (java.net.UnknownHostException e)
        {
            throw e;
        }
        return inetAddress;
    }

    /**
     * Returns the textual IP for the name, so a literal address comes back in its textual form.
     */
    public static String resolveHostAddress(String hostNameOrIp) throws java.net.UnknownHostException
    {
        String hostAddress = null;
        try
        {
            InetAddress inetAddress = InetAddress.getByName(hostNameOrIp);
            hostAddress = inetAddress.getHostAddress();
        } catch (java.net.UnknownHostException e)
        {
            throw e;
        }
        return hostAddress;
    }

    /**
     * Load properties from properties file.
     * 
     * @throws Exception
     */
    public static Properties loadProperties(String fileName) throws Exception
    {

        Properties props = new Properties();
        InputStream inputStream = null;

        // The finally block closes the stream whether load succeeds or throws; a missing file
        // throws from the constructor, before any stream exists.
        try
        {
            inputStream = new FileInputStream(fileName);
            props.load(inputStream);
        } finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }

        return props;
    }

    public static Properties loadJndiProperties(String propsFileName) throws Exception
    {
        Properties props = new Properties();
        InputStream propsInputStream = null;

        // A null argument keeps the default name jndi.properties; the name is looked up on the
        // classpath, not the file system.
        String defaultPropFileName = "jndi.properties";
        if (propsFileName != null)
        {
            defaultPropFileName = propsFileName;
        }

        try
        {
            // Any Throwable from the system class loader lookup is logged and rethrown as a plain
            // Exception carrying only its message.
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            if (cl != null)
            {
                propsInputStream = cl.getResourceAsStream(defaultPropFileName);
            }
        } catch (Throwable t)
        {
            props = null;
            LOG.error(t);
            throw new Exception(t.getMessage());
        }

        // Falls back to ClassLoader.getSystemResourceAsStream when the first lookup returned
        // nothing.
        if (propsInputStream == null)
        {
            LOG.debug("Trying to find [" + defaultPropFileName + "] using ClassLoader.getSystemResource().");
            propsInputStream = ClassLoader.getSystemResourceAsStream(defaultPropFileName);
        }

        // The stream is closed on success and on IOException; finding no stream at all ends in an
        // Exception naming the file.
        if (propsInputStream != null)
        {
            try
            {
                props.load(propsInputStream);
                propsInputStream.close();
            } catch (IOException e)
            {
                propsInputStream.close();
                throw e;
            }
        } else
        {
            throw new Exception("Can't find the properties named " + '\"' + defaultPropFileName + '\"' + " from classpath.");
        }
        return props;
    }

    public static final String resolveUserPath(String path)
    {
        // Joins the working directory and path with the platform separator; an absolute path is
        // still appended, not substituted.
        return System.getProperty("user.dir") + File.separator + path;
    }

    /**
     * An interrupt ends the sleep early without reaching the caller, and Thread.sleep has cleared
     * the thread's interrupted status when it throws.
     */
    public static final void sleepMillis(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException ie)
        {
            ;
        }
    }

    /**
     * Drops the final character, so "abc" gives "ab"; null and the empty string come back
     * unchanged.
     */
    public static final String chopLastChar(String s)
    {
        if (s == null)
            return s;
        int len = s.length();
        if (len == 0)
            return s;

        return s.substring(0, len - 1);
    }

    public static void setDefaultFontSize(int defaultFontSize)
    {
        int fontMinSize = defaultFontSize;// 最小字体
        String defaultWin7Font = "dialog";
        // Zero selects 12 as the floor size.
        if (fontMinSize == 0)
        {
            fontMinSize = 12;
        }

        try
        {
            // The fontSize system property, when set, overrides the argument entirely. A
            // non-numeric value throws here and the outer catch prints it, leaving every font as
            // it was.
            int fontSizeFlag = Integer.parseInt(System.getProperty("fontSize", "" + fontMinSize));
            Enumeration keys = UIManager.getDefaults().keys();
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement().toString();
                // Visits each UIManager default whose key contains font or Font and holds a Font.
                // Fonts are only ever raised to the floor, never shrunk: with a floor of 14, a
                // 12-point font becomes 14 and a 16-point one stays.
                if (key.indexOf("font") != -1 || key.indexOf("Font") != -1)
                {
                    Object value = UIManager.get(key);
                    if (value instanceof Font)
                    {
                        Font f = (Font) value;
                        Font f1;
                        // On the Windows NT family with a Chinese default locale, an enlarged font
                        // also switches to the logical dialog family; elsewhere it keeps its own
                        // name.
                        if (OsUtils.isWindowsNtFamily() && Locale.getDefault().getLanguage().equals("zh"))
                        {
                            if (fontSizeFlag > f.getSize())
                            {
                                f1 = new Font(defaultWin7Font, f.getStyle(), fontSizeFlag);
                            } else
                            {
                                f1 = f;
                            }
                        } else
                        {
                            f1 = f;
                            if (fontSizeFlag > f.getSize())
                            {
                                f1 = new Font(f.getFontName(), f.getStyle(), fontSizeFlag);
                            }
                        }

                        UIManager.put(key, f1);
                    }
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void launchClass(String path, String clzName)
    {
        try
        {
            URL url = null;
            // The path is appended to "file:" as given. URLClassLoader searches it as a directory
            // only when it ends in a slash and otherwise treats it as a JAR.
            url = new URL("file:" + path);
            URL[] url1 = { url }; // 定义一个URL数组
            URLClassLoader url2 = new URLClassLoader(url1); // 实例化URLClassLoader，里面放上JAR文件
            Class cls = url2.loadClass(clzName); // 取得类
            Method[] ms = cls.getMethods();
            Method m = null;
            Method setVisibleM = null;
            Method setSizeM = null;

            // The scan stops at a main(String[]) method, so setters seen before it are not used.
            // setVisible is matched on its name alone, so the last such method seen wins.
            for (Method mi : ms)
            {
                if (mi.toString().endsWith("main(java.lang.String[])"))
                {
                    m = mi;
                    break;
                } else if (mi.getName().equals("setVisible"))
                {
                    setVisibleM = mi;
                } else if (mi.toString().endsWith("setSize(int,int)"))
                {
                    setSizeM = mi;
                }
            }
            if (m != null)
            {
                // Static main receives a one-element array whose only entry is null; the Object
                // cast passes the array as a single argument instead of spreading it as varargs.
                m.invoke(null, (Object) new String[1]);
            } else
            {
                // Without main, the class needs an accessible no-argument constructor; the
                // instance is sized to 640x480 and shown when those methods were found. Any
                // failure on either path is only logged.
                Object o = cls.newInstance();
                if (setSizeM != null)
                {
                    setSizeM.invoke(o, Integer.valueOf(640), Integer.valueOf(480));
                }
                if (setVisibleM != null)
                {
                    setVisibleM.invoke(o, true);
                }
            }
        } catch (Exception e)
        {
            LOG.error(e, e);
        }
    }

    /**
     * 
     * @param size
     *            单位为B
     * @return
     */
    public static String formatFileSize(double size)
    {
        // Each unit is 1024 of the previous one. The value goes through String.valueOf so
        // BigDecimal gets the short decimal text, then it rounds half up to two places. 1536 gives
        // "1.50 K", and plain bytes carry only a trailing space.
        if (size < 1024)
        {
            return new BigDecimal(String.valueOf(size)).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " ";
        } else if (size < 1024 * 1024)
        {
            return new BigDecimal(String.valueOf(size / 1024)).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " K";
        } else if (size < 1024 * 1024 * 1024)
        {
            return new BigDecimal(String.valueOf(size / (1024 * 1024))).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toString()
                    + " M";
        } else if (size < 1024l * 1024 * 1024 * 1024)
        {
            // The terabyte bound needs the long literal, since 1024 to the fourth power overflows
            // int; the gigabyte divisor, 1073741824, still fits in int.
            return new BigDecimal(String.valueOf(size / (1024 * 1024 * 1024))).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toString()
                    + " G";
        } else
        {
            return new BigDecimal(String.valueOf(size / (1024l * 1024 * 1024 * 1024))).setScale(2,
                    BigDecimal.ROUND_HALF_UP).toString()
                    + " T";
        }
    }

}
