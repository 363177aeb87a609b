/*
 * Fingerprints a file by passing its bytes through an Adler-32 and a CRC-32 digest together and
 * joining both values as upper-case hex. A sample method prints the fingerprint of one fixed path
 * three times.
 */
package app.update2;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class Checksums {
    /**
     * Reads 8000-byte chunks until read returns zero or less, then closes the stream and returns
     * the Adler-32 hex followed by the CRC-32 hex. Long.toHexString adds no leading zeros, so the
     * length of the result varies; an empty file gives "1" then "0", that is "10".
     */
    public static String checksum(File file) {
        try {
            Adler32 adler = new Adler32();
            CRC32 crc = new CRC32();
            long size = 0;
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[8000];
            while (true) {
                int count = fis.read(buffer);
                if (count > 0) {
                    adler.update(buffer, 0, count);
                    crc.update(buffer, 0, count);
                    size += count;
                } else {
                    fis.close();
                    return (Long.toHexString(adler.getValue()) + Long.toHexString(crc.getValue())).toUpperCase();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
            // System.exit does not return normally, but Java still needs this path to end in a
            // return or a throw.
            throw new Error();
        }
    }

    public static void printSampleChecksums(String[] args) {
        System.out.println(checksum(new File("E:\\JBuilder\\JGraph\\o.jar")));
        System.out.println(checksum(new File("E:\\JBuilder\\JGraph\\o.jar")));
        System.out.println(checksum(new File("E:\\JBuilder\\JGraph\\o.jar")));
    }
}
