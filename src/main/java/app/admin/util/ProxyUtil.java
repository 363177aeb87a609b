package app.admin.util;

import http.HttpConstants;
import http.HttpRequest;
import http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProxyUtil {
    private static int javaVersion = 3;
    public static final int DEFAULT_VERSION = 3;
    public static final int VERSION_FOUR = 4;
    private static boolean versionDetected = false;
    public static final String NEWLINE = "\r\n";
    public static final long ONE_MINUTE_MILLIS = 60000L;
    public static final long ONE_HOUR_MILLIS = 3600000L;
    public static final long ONE_DAY_MILLIS = 86400000L;
    public static int maxLoggedBytes = 3000;

    public static int getJavaVersion() {
        if (versionDetected) {
            return javaVersion;
        }
        String version = System.getProperty("java.version");

        if (version == null) {
            return javaVersion;
        }
        if (version.startsWith("1.4")) {
            javaVersion = 4;
        } else if (version.startsWith("1.3")) {
            javaVersion = 3;
        } else if (version.startsWith("1.2")) {
            javaVersion = 2;
        } else if (version.startsWith("1.1")) {
            javaVersion = 1;
        } else if (version.startsWith("1.5")) {
            javaVersion = 5;
        }
        versionDetected = true;
        return javaVersion;
    }

    public static boolean containsString(Vector vector, String str, boolean ignoreCase) {
        boolean result = false;

        for (int i = 0; i < vector.size(); i++) {
            if (ignoreCase) {
                result = vector.elementAt(i).toString().trim().equalsIgnoreCase(str);
            } else {
                result = vector.elementAt(i).toString().trim().equals(str);
            }
            if (result) {
                return result;
            }
        }
        return result;
    }

    public static String resolveUserPath(String filePath) {
        String dir = System.getProperty("user.dir");
        return dir + File.separator + filePath;
    }

    public static String getBetweenParentheses(String str) {
        String result = "";
        result = str.substring(str.indexOf("(") + 1, str.indexOf(")"));
        return result;
    }

    public static int toUnsignedInt(byte val) {
        int result = val;
        if (result < 0) {
            result += 256;
        }
        return result;
    }

    public static String toUnsignedString(byte val) {
        return String.valueOf(toUnsignedInt(val));
    }

    public static String toHexByte(byte b) {
        String result = "";
        result = Integer.toHexString(b & 0xFF);
        if (result.length() < 2) {
            result = "0" + result;
        }
        return result;
    }

    public static Vector sortVector(Vector vector, Comparator comparator) {
        int size = vector.size();
        Object sortArray[] = vector.toArray();

        Arrays.sort(sortArray, comparator);
        vector.removeAllElements();
        for (int i = 0; i < size; i++) {
            vector.addElement(sortArray[i]);
        }
        return vector;
    }

    public static String toHexString(byte[] buffer) {
        String result = "";

        for (int i = 0; i < buffer.length; i++) {
            result += toHexByte(buffer[i]);
        }
        return result.trim();
    }

    public static int parseIntOrDefault(String value, int def) {
        int parseValue = 0;

        try {
            parseValue = Integer.valueOf(value).intValue();
        } catch (NumberFormatException ex) {
            return def;
        }
        return parseValue;
    }

    public static String formatNanosAsSeconds(long nanos) {
        long secs = 0L;
        long millisLeft = 0L;
        String millisStr = "";
        String result = "";

        secs = nanos / 1000 / 1000 / 1000;
        result = "0";
        if (secs > 0) {
            result = String.valueOf(secs);
        }
        millisLeft = (nanos - secs * 1000 * 1000 * 1000) / 1000 / 1000;
        if (millisLeft > 0) {
            millisStr = String.valueOf(millisLeft);
            while (millisStr.length() < 3) {
                millisStr = "0" + millisStr;
            }
            result = result + "." + millisStr;
        }
        return result;
    }

    public static String millisToNanosString(long millis) {
        String result = "";
        long nanos = millis * 1000L * 1000L;

        result = "0";
        if (nanos > 0) {
            result = String.valueOf(nanos);
        }
        return result;
    }

    public static long getMillisPerDay() {
        return 86400000L;
    }

    public static long millisToDays(long millis) {
        return (long) (millis / 8.64E7D);
    }

    public static String bytesToString(byte[] bytes) {
        return bytesToStringRange(bytes, 0, bytes.length);
    }

    public static String bytesToStringPrefix(byte[] bytes, int len) {
        return bytesToStringRange(bytes, 0, len);
    }

    public static String bytesToStringRange(byte[] bytes, int start, int len) {
        String result = "";
        String warning = "";

        if (bytes == null) {
            return result;
        }
        if (len <= 0) {
            return result;
        }
        if (start < 0 || start > bytes.length) {
            return result;
        }
        if (start + len > bytes.length) {
            return result;
        }
        // Output is capped at maxLoggedBytes values
        if (len > maxLoggedBytes) {
            warning = "***> and " + (len - maxLoggedBytes) + " bytes more <***";
            len = maxLoggedBytes;
        }
        for (int i = 0; i < len; i++) {
            result = result + toUnsignedString(bytes[start + i]);
            if (i < len - 1) {
                result = result + ",";
            }
        }
        return result + warning;
    }

    public static String truncateAtAnyChar(String anyOf, String str) {
        String result = "";
        int minIndex = -1;
        int foundIndex = 0;
        minIndex = anyOf.length() + 1;
        StringCharacterIterator sci = new StringCharacterIterator(str);
        for (char c = sci.first(); c != '\uFFFF'; c = sci.next()) {
            foundIndex = anyOf.indexOf(c);
            if (foundIndex != -1) {
                minIndex = (minIndex >= foundIndex) ? foundIndex : minIndex;
            }
        }
        if (minIndex == anyOf.length() + 1) {
            result = anyOf;
        } else {
            result = anyOf.substring(0, minIndex);
        }
        return result;
    }

    public static String substringBeforeChar(String str, char c) {
        String result = "";
        int index = -1;

        index = str.indexOf(c);
        if (index == -1) {
            result = str;
        } else {
            result = str.substring(0, index);
        }
        return result;
    }

    public static int indexOfAnyChar(String target, String anyOf) {
        int result = -1;
        int curIndex = 0;
        char currentChar = '\u0000';

        StringCharacterIterator sci = new StringCharacterIterator(target);
        for (currentChar = sci.first(); currentChar != '\uFFFF'; currentChar = sci.next()) {
            if (anyOf.indexOf(currentChar) != -1) {
                result = curIndex;
                break;
            }
            curIndex++;
        }
        return result;
    }

    public static String[] sortStrings(String[] strings, boolean ascending) {
        int n = 0;
        String key = "";
        String before = "";
        if (strings == null) {
            return null;
        }
        n = strings.length;
        if (n <= 0) {
            return null;
        }
        String result[] = new String[n];
        for (int i = 0; i < n; i++) {
            result[i] = strings[i];
        }
        for (int j = 0; j < n - 1; j++)
            for (int i = 0; i < n - j - 1; i++) {
                key = result[i];
                before = result[i + 1];
                if (ascending) {
                    if (key.compareTo(before) > 0) {
                        key = result[i];
                        result[i] = result[i + 1];
                        result[i + 1] = key;
                    }
                } else if (key.compareTo(before) < 0) {
                    key = result[i];
                    result[i] = result[i + 1];
                    result[i + 1] = key;
                }
            }
        return result;
    }

    public static String getFileExtension(String filename) {
        String result = "";
        int extStart = 0;

        extStart = filename.indexOf('.') + 1;
        if (extStart > 0 && extStart < filename.length()) {
            result = filename.substring(extStart);
        }
        return result;
    }

    public static boolean deleteFile(String filename) {
        boolean result = true;
        File f = null;

        if (filename == null) {
            return result;
        }
        result = false;
        try {
            f = new File(filename);
            if (!f.canRead()) {
                return result;
            }
            f.delete();
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    public static boolean deleteFilesIn(String dirName) {
        boolean result = false;
        File singleFile = null;
        String fileList[] = null;

        fileList = new File(dirName).list();
        result = true;
        try {
            for (int i = 0; i < fileList.length; i++) {
                singleFile = new File(dirName, fileList[i]);
                if (singleFile.isFile()) {
                    result = result && singleFile.delete();
                }
            }
        } catch (SecurityException ex) {
            result = false;
        }
        return result;
    }

    public static boolean writeStringToFile(String filename, String data) {
        boolean result = true;

        if (filename == null) {
            return false;
        }
        if (data == null) {
            return false;
        }
        result = writeBytesToFile(filename, data.getBytes());
        return result;
    }

    public static boolean writeBytesToFile(String filename, byte[] bytes) {
        boolean result = true;

        if (filename == null) {
            return false;
        }
        if (bytes == null) {
            return false;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        result = writeStreamToFile(filename, bis);
        return result;
    }

    public static boolean writeStreamToFile(String filename, InputStream in) {
        boolean result = true;
        int bytesRead = 0;
        int bytesToRead = 0;
        byte streamBuf[] = null;
        FileOutputStream out = null;

        if (filename == null || filename.length() <= 0) {
            return false;
        }
        if (in == null) {
            return false;
        }
        bytesToRead = 1000;
        streamBuf = new byte[bytesToRead];
        bytesRead = 0;
        try {
            out = new FileOutputStream(filename);

            while (bytesRead != -1) {
                bytesRead = in.read(streamBuf, 0, streamBuf.length);
                if (bytesRead > 0) {
                    out.write(streamBuf, 0, bytesRead);
                }
            }
            out.flush();
            out.close();
            in.close();
        } catch (IOException ioe) {
            result = false;
        }

        return result;
    }

    public static String readFileAsString(String filename) {
        String result = null;
        File f = null;
        int fileSize = 0;
        byte fileBuf[] = null;
        InputStream fs = null;

        if (filename == null || filename.length() <= 0) {
            return result;
        }
        try {
            f = new File(filename);
            fs = openInputStream(filename);
            if (fs == null) {
                return result;
            }
            fileSize = (int) f.length();
            fileBuf = new byte[fileSize];
            fs.read(fileBuf);
            fs.close();
        } catch (IOException ioe) {
            return null;
        }
        result = new String(fileBuf);
        return result;
    }

    public static InputStream openFileStream(File f) {
        InputStream result = null;
        String filename = null;
        String fullPath = null;

        if (f == null) {
            return result;
        }
        if (!f.isFile()) {
            return result;
        }
        fullPath = f.getAbsoluteFile().getParent();
        if (!fullPath.endsWith(File.separator)) {
            fullPath += File.separator;
        }
        filename = f.getName();
        result = openInputStream(fullPath + filename);
        return result;
    }

    public static InputStream openInputStream(String filename) {
        InputStream result = null;
        File f = null;
        FileInputStream fi = null;

        if (filename == null || filename.length() <= 0) {
            return result;
        }
        try {
            f = new File(filename);
            fi = new FileInputStream(f);
            result = fi;
        } catch (IOException e) {
            result = null;
            return result;
        }
        return result;
    }

    public static String joinProxies(Vector v) {
        return joinProxiesWithSeparator(v, ";");
    }

    public static String joinProxiesWithFlags(Vector v, boolean version, boolean output, boolean auth) {
        return joinProxiesFull(v, ";", version, output, auth);
    }

    public static String joinProxiesWithSeparator(Vector v, String sep) {
        return joinProxiesFull(v, sep, true, true, false);
    }

    public static String joinProxiesFull(Vector v, String sep, boolean version, boolean output, boolean auth) {
        String result = "";
        HostEntry h = null;

        if (v == null) {
            return null;
        }
        if (v.size() <= 0) {
            return "";
        }
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            h = (HostEntry) e.nextElement();
            if (h != null) {
                result += h.toFormattedString(version, output, auth) + sep;
            }
        }
        return result;
    }

    public static String joinStrings(Vector v) {
        return joinStringsWithSeparator(v, ";");
    }

    public static String joinStringsWithSeparator(Vector v, String sep) {
        String result = "";
        String str = "";

        if (v == null) {
            return "";
        }
        if (v.size() <= 0) {
            return "";
        }
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            str = (String) e.nextElement();
            result += str + sep;
        }
        return result.substring(0, result.lastIndexOf(sep));
    }

    public static Vector splitSemicolon(String str) {
        return splitTrimmed(str, ";");
    }

    public static Vector splitTrimmed(String str, String sep) {
        Vector result = null;
        StringTokenizer tok = null;
        String token = "";

        if (str == null) {
            return null;
        }
        if (str.trim().length() == 0) {
            return new Vector();
        }
        if (sep == null) {
            sep = ";";
        }
        if (sep.length() <= 0) {
            sep = ";";
        }
        token = "";
        tok = new StringTokenizer(str, sep);
        result = new Vector(tok.countTokens(), 1);

        while (tok.hasMoreTokens()) {
            token = tok.nextToken();
            if (token != null && !token.equals("")) {
                result.addElement(token.trim());
            }
        }
        return result;
    }

    public static Vector parseProxyList(String str) {
        return parseProxies(str, 0);
    }

    public static Vector parseProxies(String proxyStr, int defPort) {
        Vector proxyList = null;
        Vector result = null;

        if (proxyStr == null) {
            return null;
        }
        if (proxyStr.length() <= 0) {
            return null;
        }
        proxyList = splitSemicolon(proxyStr);
        if (proxyList == null) {
            return null;
        }
        if (proxyList.size() <= 0) {
            return null;
        }
        result = new Vector(proxyList.size(), 1);

        for (Enumeration e = proxyList.elements(); e.hasMoreElements(); ) {
            String proxy = (String) e.nextElement();
            result.addElement(new HostEntry(proxy, defPort));
        }
        return result;
    }

    public static Vector resolveProxyAddresses(String proxyStr, int defPort) {
        Vector proxies = parseProxies(proxyStr, defPort);
        Vector result = new Vector();
        HostEntry entry = null;
        InetAddress address = null;
        int size = (proxies == null) ? 0 : proxies.size();

        for (int i = 0; i < size; i++) {
            entry = (HostEntry) proxies.elementAt(i);
            address = entry.getAddress();
            if (address != null) {
                result.addElement(address.getHostAddress());
            }
        }
        return result;
    }

    public static Hashtable parseHeaderPairs(String headerLine) {
        return parseKeyValuePairs(headerLine, ";");
    }

    public static Hashtable parseKeyValuePairs(String headerLine, String sep) {
        if (headerLine == null) {
            return new Hashtable(5, 1.0F);
        }
        if (headerLine.equals("")) {
            return new Hashtable(5, 1.0F);
        }
        String delim = "";
        StringTokenizer tok = null;
        Hashtable result = null;

        delim = sep;
        tok = new StringTokenizer(headerLine, delim, false);
        result = new Hashtable(5, 1.0F);
        int equalsPos = -1;

        while (tok.hasMoreTokens()) {
            String key = "";
            key = tok.nextToken();
            if ((equalsPos = key.indexOf('=')) != -1) {
                String name = key.substring(0, equalsPos).toUpperCase();
                String value = key.substring(equalsPos + 1);
                if (name != null && name != "") {
                    result.put(name, value);
                }
            }
        }
        return result;
    }

    public static String joinHashtable(Hashtable h) {
        return joinHashtableWithSeparator(h, ";");
    }

    public static String joinHashtableWithSeparator(Hashtable h, String sep) {
        if (h == null) {
            return "";
        }
        String result = "";
        String key = "";
        String val = "";

        for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
            key = (String) e.nextElement();
            val = (String) h.get(key);
            if (val == null) {
                val = "";
            }
            result += key.toUpperCase() + '=' + val + sep;
        }
        return result;
    }

    public static byte[] copyPrefix(byte[] buf, int len) {
        byte[] result = null;
        int count = 0;

        if (buf == null) {
            return null;
        }
        count = buf.length;
        result = new byte[len];
        if (count > len) {
            count = len;
        }
        System.arraycopy(buf, 0, result, 0, count);
        return result;
    }

    public static String getServerName() {
        return "Acmeware proxy server";
    }

    public static HttpResponse createErrorPage(int errorCode) {
        return createErrorPageWithMessage(errorCode, null);
    }

    public static HttpResponse createErrorPageWithMessage(int errorCode, String message) {
        HttpResponse response = null;

        if (message == null) {
            message = "";
        }
        response = createResponse(errorCode);
        StringBuilder sb = new StringBuilder();
        sb.append("<HTML>").append("\r\n")
                .append("<HEAD><TITLE>").append(response.getStatusText()).append("\r\n")
                .append("</TITLE></HEAD>").append("\r\n")
                .append("<BODY>").append("\r\n")
                .append("<p><font color=\"#F08080\" size=\"6\"><strong>aproxy</strong></font></p>").append("\r\n")
                .append("<hr><br>").append("\r\n")
                .append("<p><font color=\"#0000FF\" size=\"3\"><em><strong>").append(response.getStatusText()).append(":&nbsp;&nbsp;</strong></em></font>")
                .append("<font color=\"#20D020\"><u>&nbsp;<strong>").append(message).append("</u></strong></font></p>").append("\r\n")
                .append("<hr>").append("\r\n")
                .append("</BODY>").append("\r\n")
                .append("</HTML>");

        response.setBody(sb.toString());
        response.addHeader("Content-Type", "text/html");
        response.setHeader("Content-Length", response.getContentLength());
        return response;
    }

    public static HttpResponse createResponse(int errorCode) {
        HttpResponse response = null;

        response = new HttpResponse();
        setStatusLine(errorCode, response);
        response.setVersion(HttpConstants.PROTOCOL_VERSION);
        response.addHeader("Server", getServerName());
        response.addHeader("Date", new Date().toString());
        response.addHeader("Last-Modified", new Date().toString());
        response.addHeader("Connection", "close");
        response.addHeader("Pragma", "no-cache");
        response.addHeader("Cache-Control", "no-cache");
        return response;
    }

    public static void setStatusLine(int errorCode, HttpResponse response) {
        String type = null;

        switch (errorCode) {
            case 200:
                type = "OK";
                break;
            case 201:
                type = "Created";
                break;
            case 202:
                type = "Accepted";
                break;
            case 204:
                type = "No Content";
                break;
            case 301:
                type = "Moved Permanently";
                break;
            case 302:
                type = "Moved Temporarily";
                break;
            case 303:
                type = "See Other";
                break;
            case 304:
                type = "Not Modified";
                break;
            case 400:
                type = "Bad Request";
                break;
            case 401:
                type = "Unauthorized";
                break;
            case 403:
                type = "Forbidden";
                break;
            case 404:
                type = "Not Found";
                break;
            case 407:
                type = "Proxy Authentication Required";
                break;
            case 500:
                type = "Internal Server Error";
                break;
            case 501:
                type = "Not Implemented";
                break;
            case 502:
                type = "Bad Gateway";
                break;
            case 503:
                type = "Service Unavailable";
        }

        response.setStatusCode(errorCode);
        if (type != null) {
            response.setReasonPhrase(type);
        }
    }

    public static HttpResponse createOkPage(String titleStr, String messageStr) {
        return createMessagePage(200, titleStr, messageStr);
    }

    public static HttpResponse createMessagePage(int errorCode, String titleStr, String messageStr) {
        HttpResponse response = null;

        if (titleStr == null) {
            titleStr = "Message";
        }
        if (messageStr == null) {
            messageStr = " ";
        }
        response = new HttpResponse();
        setStatusLine(errorCode, response);
        response.setVersion(HttpConstants.PROTOCOL_VERSION);
        StringBuilder sb = new StringBuilder();
        sb.append("<HTML>").append("\r\n")
                .append("<HEAD><TITLE>").append(response.getStatusText()).append("\r\n")
                .append("</TITLE></HEAD>").append("\r\n")
                .append("<BODY>").append("\r\n")
                .append("<table CELLSPACING=0 BORDER=0 WIDTH=\"100%\">").append("\r\n")
                .append("<tr><td bgcolor=#0000ff align=center>").append("\r\n")
                .append("<font size=5 color=#ffffff><b>").append(titleStr).append("</b></font>").append("\r\n")
                .append("</td></tr>").append("\r\n")
                .append("</table>").append("\r\n")
                .append("<hr>").append("\r\n")
                .append("<table border=2 width=\"100%\">").append("\r\n")
                .append("<tr>").append("\r\n")
                .append("<td align=middle bgcolor=#0000c0>").append("\r\n")
                .append("<font color=#ffff20><b>").append(messageStr).append("</b></font>").append("\r\n")
                .append("</td></tr>").append("\r\n")
                .append("</table>").append("\r\n")
                .append("<hr>").append("\r\n")
                .append("</BODY>").append("\r\n")
                .append("</HTML>").append("\r\n");
        response.setBody(sb.toString());
        response.addHeader("Content-Type", "text/html");
        response.setHeader("Content-Length", response.getContentLength());
        response.addHeader("Server", getServerName());
        response.addHeader("Date", new Date().toString());
        response.addHeader("Last-Modified", new Date().toString());
        response.addHeader("ExpireDate", new Date().toString());
        response.addHeader("Connection", "close");
        response.addHeader("Pragma", "no-cache");
        response.addHeader("Cache-Control", "no-cache");
        return response;
    }

    // Combines two hex digit characters into the character they encode
    public static char hexPairToChar(char h, char l) {
        char result = '\000';
        char tmpChar = '\000';
        char hexPair = '\000';

        tmpChar = (h < 'A') ? (char) (h - 48) : (char) ((h & 0xDF) - 65 + 10);
        hexPair = (char) (tmpChar * 16);

        tmpChar = (l < 'A') ? (char) (l - 48) : (char) ((l & 0xDF) - 65 + 10);
        hexPair = (char) (hexPair + tmpChar);
        result = hexPair;
        return result;
    }

    public static String urlDecode(String originalMessage) {
        String result = "";
        char currentChar = '\000';

        if (originalMessage == null) {
            return "";
        }
        if (originalMessage.length() == 0) {
            return "";
        }
        int length = originalMessage.length();
        for (int i = 0; i < length; i++) {
            currentChar = originalMessage.charAt(i);
            if (currentChar == '+') {
                currentChar = ' ';
            } else if (currentChar == '%') {
                if (i + 1 < length && i + 2 < length) {
                    currentChar = hexPairToChar(originalMessage.charAt(i + 1), originalMessage.charAt(i + 2));
                    i += 2;
                } else {
                    result = result + '%';
                }
            }
            result = result + currentChar;
        }
        return result;
    }

    public static Hashtable parseRequestParams(HttpRequest request) {
        if (request == null) {
            return null;
        }
        Hashtable result = null;
        String query = "";
        String url = request.getUrl();
        int index = 0;
        index = url.indexOf('?');
        if (index >= 0) {
            index++;
            if (index < url.length()) {
                query = url.substring(index);
            }
        } else {
            byte[] contents = request.getBody();
            if (contents != null && contents.length != 0) {
                query = new String(contents, 0, contents.length);
            } else {
                query = "";
            }
        }
        result = parseQueryString(query);
        return result;
    }

    public static Hashtable parseQueryString(String query) {
        if (query == null) {
            return null;
        }
        if (query.length() == 0) {
            return null;
        }
        int totalLength = query.length();
        Hashtable params = new Hashtable();
        String decoded = "";
        String name = "";
        String value = "";
        StringTokenizer tok = new StringTokenizer(query, "&");

        while (tok.hasMoreTokens()) {
            decoded = urlDecode(tok.nextToken());
            int equals = 0;

            if ((equals = decoded.indexOf('=')) > 0) {
                name = decoded.substring(0, equals);
                if (equals < totalLength - 1) {
                    value = decoded.substring(equals + 1);
                } else {
                    value = "";
                }
                if (!name.equals("")) {
                    params.put(name, value);
                }
            }
        }
        return params;
    }

    public Properties loadProperties(String filename) {
        FileInputStream f = null;
        Properties p = new Properties();
        try {
            f = new FileInputStream(filename);
            p.load(f);
            f.close();
        } catch (Exception e) {
            System.out.println("Load properties from file(" + filename + ") failed");
            return null;
        }
        return p;
    }

    // Accepts "host" or "host(args)" where args is a single number or
    // "port:service[:user/password]"
    public static Vector parseProxySpec(String proxySpec) {
        Vector result = null;
        String servers = null;
        String listeningPort = null;
        String socksVersion = "4";
        int defaultPort = 1080;
        result = new Vector();
        if (proxySpec.indexOf("(") < 0) {
            if (proxySpec == null) {
                return null;
            }
            servers = proxySpec;
            result.addElement(servers);
            try {
                InetAddress.getByName(servers);
            } catch (Exception e) {
                return null;
            }
        } else {
            if (proxySpec.indexOf(")") < 0) {
                return null;
            }
            servers = new StringTokenizer(proxySpec, "(").nextToken();
            result.addElement(servers);
            String args = proxySpec.substring(servers.length() + 1, proxySpec.indexOf(")"));
            StringTokenizer tok = new StringTokenizer(args, ":");
            if (args.indexOf(":") < 0) {
                int version = 0;

                try {
                    if (args == null || args.equals("")) {
                        args = String.valueOf(4);
                    }
                    version = Integer.parseInt(args);
                    if (version == 4 || version == 5) {
                        result.addElement("" + defaultPort);
                        result.addElement("" + version);
                    } else {
                        result.addElement("" + version);
                        result.addElement(socksVersion);
                    }
                } catch (Exception e) {
                    return null;
                }
            } else {
                try {
                    listeningPort = tok.nextToken().trim();
                    int port = Integer.parseInt(listeningPort);
                    result.addElement("" + port);
                } catch (NumberFormatException e) {
                    return null;
                }
                if (tok.hasMoreTokens()) {
                    try {
                        String socksServiceStr = tok.nextToken().trim();
                        int socksService = Integer.parseInt(socksServiceStr);
                        result.addElement("" + socksService);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                    if (tok.hasMoreTokens()) {
                        String servHost = tok.nextToken();
                        if (servHost.indexOf("/") < 0) {
                            result.addElement(servHost.trim());
                        } else {
                            String userName = servHost.substring(0, servHost.indexOf("/")).trim();
                            String password = servHost.substring(servHost.indexOf("/") + 1).trim();
                            result.addElement(userName);
                            result.addElement(password);
                        }
                    }
                }
            }
        }
        return result;
    }

    public static Object[] toObjectArray(Vector v, int len, boolean trim) {
        if (v == null) {
            return null;
        }
        int vecSize = v.size();
        Object[] result = null;
        if (trim) {
            result = new Object[len];
        } else {
            result = new Object[vecSize];
        }
        for (int i = 0; i < vecSize && i < result.length; i++) {
            result[i] = v.elementAt(i);
        }
        return result;
    }
}
