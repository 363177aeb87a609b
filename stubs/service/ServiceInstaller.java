// Stand-in for the Windows service installer of the VPN desktop program (registers the
// tanuki wrapper services of config/service.conf and config/clientservice.conf with the
// Windows service manager). Windows services don't exist here: it does nothing.
package service;

public class ServiceInstaller {

	public static void installService() {
	}
}
