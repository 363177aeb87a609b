/*
 * Checked exception tied to a file; getMessage always appends " : " and the file's absolute path,
 * so "missing" becomes "missing : /opt/app/a.jar".
 */
package app.update2;

import java.io.File;

public class FileException extends Exception {
    public final File file;

    public FileException(String message, File file) {
        super(message);
        this.file = file;
    }

    public FileException(String message, Throwable cause, File file) {
        super(message, cause);
        this.file = file;
    }

    @Override // java.lang.Throwable
    public String getMessage() {
        return super.getMessage() + " : " + this.file.getAbsolutePath();
    }
}
