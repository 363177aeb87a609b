// Stand-in for the macOS preparation done before the program relaunches itself with
// administrator rights (app.launch.Launcher, restricted user on Mac OS X). That path runs on
// macOS only; here it does nothing.
package startup;

public class RestrictedStartup {

	public static void prepare() {
	}
}
