// Stand-in for platform.MacDriverControl (macOS host control: the tap kernel
// extension and power settings). Runs the macOS commands; does nothing elsewhere.
package platform;

import java.io.IOException;

import com.elviro.common.OsUtils;

public class MacDriverControl {
    public static void unloadKernelExtension() {
        run(new String[] { "kextunload", "-b", "foo.tap" });
    }

    /** A server keeps the machine from sleeping. */
    public static void executePmset(boolean server) {
        if (server) {
            run(new String[] { "pmset", "-a", "sleep", "0" });
        }
    }

    private static void run(String[] cmd) {
        if (!OsUtils.isMacOs()) {
            return;
        }
        try {
            Runtime.getRuntime().exec(cmd).waitFor();
        } catch (IOException e) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
