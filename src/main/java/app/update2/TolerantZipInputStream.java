/*
 * A loop calling getNextEntry until it gets null ends cleanly even on a cut-short archive, but it
 * cannot tell a complete archive from one that stopped early. Other IOExceptions still reach the
 * caller.
 */
package app.update2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TolerantZipInputStream extends ZipInputStream {
    public TolerantZipInputStream(InputStream inputStream) {
        super(inputStream);
    }

    // A truncated archive ends the entry list instead of failing.
    @Override
    public ZipEntry getNextEntry() throws IOException {
        try {
            return super.getNextEntry();
        } catch (EOFException ex) {
            return null;
        }
    }
}
