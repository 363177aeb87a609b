/*
 * Changes host networking by building platform-specific shell commands and registry writes: it
 * reads and sets IPv4 forwarding, writes a pf NAT rule file and turns NAT on or off, and adds,
 * changes or deletes routes built from RouteEntry values. Each route passes an address-character
 * check before any command is built, and the OsUtils checks pick one branch per platform.
 * rebindDefaultRoute and clearRoutes walk the route list held by VpnSettings and drive addRoute,
 * applyRoute and deleteRoute. The static registry handle is opened on the first Windows call and
 * reused by both forwarding methods. On macOS 10.10 and later, writeNatRules must run before
 * setNatEnabled(…, true), because pfctl loads the file it writes.
 */
package vpn.route;

import com.elviro.common.nativetool.windows.RegistryOperator;
import com.elviro.common.nativetool.windows.RegistryException;
import com.elviro.common.OsUtils;
import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.TunTap;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.type.PeerInfo;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import app.log.LogConfig;

import app.admin.util.CommandRunner;

import org.apache.log4j.Logger;

import app.i18n.ResourceManager;

public class RouteNatConfigurer {
	private static Logger log = LogConfig.getLogger(RouteNatConfigurer.class);
	private static final String TCPIP_PARAMETERS_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters"; 
	
	/**
	 * On macOS/FreeBSD and Linux, forwarding counts as on when the trimmed output exists and
	 * contains no '0' character at all; e.g. "1" gives true and "net.inet.ip.forwarding: 0" gives
	 * false. On Windows, a missing IPEnableRouter value reads as 0 (off). On other platforms the
	 * method returns false.
	 */
	public static boolean isIpForwardingEnabled() throws Exception{
		boolean enabled = false;
		if (OsUtils.isMacOs() || OsUtils.isFreeBsd()){
			String output = CommandRunner.runAndGetOutput("sysctl net.inet.ip.forwarding" , true, true);
			if(output != null && output.trim().indexOf("0")<0  ){
				enabled = true;
			}else{
				enabled = false;
			}
		}else if(OsUtils.isLinux()){
			String cmd = "cat /proc/sys/net/ipv4/ip_forward";
			String output = CommandRunner.runElevatedAndGetOutput(cmd , true);
			if(output != null && output.trim().indexOf("0")<0  ){
				enabled = true;
			}else{
				enabled = false;
			}
		}else if(OsUtils.isWindowsNtFamily()){
			//windows
			if(registry == null){
				try {
					registry = new RegistryOperator(TCPIP_PARAMETERS_KEY,true);					
				}catch(RegistryException ex){
					log.error("Open windows register error!"+ex.getLocalizedMessage());				
				}
			}
			int value = registry.load("IPEnableRouter", 0);
			if(value == 0){
				enabled = false;
			}else{
				enabled = true;
			}
		}
		return enabled;
	}
	public static RegistryOperator registry = null;
	/**
	 * On macOS/FreeBSD, Linux, Solaris and Windows, the matching tool, proc file or registry value
	 * is set to 1 or 0. Any other platform is only logged with a warning and nothing is thrown.
	 */
	public static void setIpForwarding(boolean on) throws Exception{
		if (OsUtils.isMacOs() || OsUtils.isFreeBsd()){
			if(on){
				CommandRunner.runElevatedAndGetOutput("sysctl -w net.inet.ip.forwarding=1",false);
			}else{
				CommandRunner.runElevatedAndGetOutput("sysctl -w net.inet.ip.forwarding=0",false);
			}
		}else if(OsUtils.isLinux()){ 
			String cmd = null;
			if(on){
				cmd = "echo \"1\" > /proc/sys/net/ipv4/ip_forward ";
				CommandRunner.runElevatedAndGetOutput(cmd ,true);				
			}else{
				cmd = "echo \"0\" > /proc/sys/net/ipv4/ip_forward ";
				CommandRunner.runElevatedAndGetOutput(cmd ,true);
			}
		}else if(OsUtils.isSolaris()){ 
			String cmd = null;
			if(on){
				cmd = "ndd -set /dev/ip ip_forwarding 1 ";
				CommandRunner.runElevatedAndGetOutput(cmd ,true);				
			}else{
				cmd = "ndd -set /dev/ip ip_forwarding 0 ";
				CommandRunner.runElevatedAndGetOutput(cmd ,true);
			}			
		}else if(OsUtils.isWindowsNtFamily()){
			//windows
			if(registry == null){
				try {
					registry = new RegistryOperator(TCPIP_PARAMETERS_KEY,true);					
				}catch(RegistryException ex){
					log.error("Open windows register error!"+ex.getLocalizedMessage());				
				}
			}
			registry.save("IPEnableRouter", on?1:0);
		}else{
			log.warn("Cann't support this platform's route configuration");
		}
	}
	
	public static void writeNatRules(String outInterfaceName,String baseNet){
		String content = "nat on %s from %s to any -> (%s)";
		String natFile = "./nat/nat-rules";		
		FileWriter fw;
		try {
			fw = new FileWriter(natFile, false);
			fw.write(String.format(content, outInterfaceName,baseNet,outInterfaceName));
			fw.write("\n");
			fw.close();
		} catch (IOException e) {
			log.error(e,e);
		}		
	}
	public static void setNatEnabled(String interfaceName, boolean open){		
		// For pf, opening first disables pf, flushes all rules, then loads the rule file and
		// enables it, with 10 ms pauses between steps. Closing only disables pf.
		if (OsUtils.isMacOsAtLeast("10.10")) {
			// Yosemite
			if (open) {
				CommandRunner.runElevatedAndGetOutput("pfctl -d", true);
				CommonUtils.sleepMillis(10);
				CommandRunner.runElevatedAndGetOutput("pfctl -F all", true);
				CommonUtils.sleepMillis(10);
				CommandRunner.runElevatedAndGetOutput(
						"pfctl -f ./nat/nat-rules -e", true);
			} else {
				CommandRunner.runElevatedAndGetOutput("pfctl -d", true);
			}
		} else if (OsUtils.isMacOs() || OsUtils.isFreeBsd()) {
			if (open) {
				CommandRunner.runAndGetOutput("natd -interface "+interfaceName , true, true);
				CommandRunner.runAndGetOutput("ipfw -f flush" , true, true);
				CommandRunner.runAndGetOutput("ipfw add divert natd all from any to any via "+interfaceName , true, true);
			} else {
				CommandRunner.runAndGetOutput("killall natd " , true, true);
			}
		}else{
			log.warn("Cann't support this platform's NAT configuration");
		}
	}
		
	
	/**
	 * Accepts null, or only hex digits, '.', ':' and '/', which covers IPv4, IPv6 and forms like
	 * "0/1". Because the values are joined into shell commands, any other character rejects the
	 * route.
	 */
	private static boolean isAddressToken(String value) {
		return value == null || value.matches("[0-9A-Fa-f.:/]*");
	}

	/**
	 * All three fields must pass. On failure it logs the route, and callers return without running
	 * anything.
	 */
	private static boolean hasAddressFields(RouteEntry route) {
		if (isAddressToken(route.getNetwork()) && isAddressToken(route.getNetmask())
				&& isAddressToken(route.getGateway())) {
			return true;
		}
		log.warn("Invalid route address:" + route);
		return false;
	}

	public static void applyRoute(RouteEntry route, boolean change) {
		if (!hasAddressFields(route)) {
			return;
		}
		String command = "";
		boolean isHost = false;
		String hostFlag = "";
		if (route.getNetmask().equals("255.255.255.255")) {
			hostFlag = " -host ";
			isHost = true;
		} else {
			hostFlag = " -net ";
		}
		String routeStr = "";
		
		if (OsUtils.isLinux()) {
			routeStr = "route -n add "+hostFlag+route.getNetwork() + " gw " + route.getGateway()
					+ (isHost ? "" : " netmask " + route.getNetmask());
			if (route.getMetric() != 0) {
				routeStr += " metric " + route.getMetric();
			}			
			CommandRunner.runElevatedAndGetOutput(routeStr, false);
		} else if (OsUtils.isSolaris()) {
			// Here the metric is appended as a bare positional argument after the gateway and
			// netmask.
			routeStr = "route -n add "+hostFlag+route.getNetwork() + " " + route.getGateway()
					+ (isHost ? "" : " netmask " + route.getNetmask());
			if (route.getMetric() != 0) {
				routeStr += "  " + route.getMetric();
			}			
			CommandRunner.runElevatedAndGetOutput(routeStr, false);
		} else if (OsUtils.isWindowsNtFamily()) {  
			// The change flag switches to a persistent "-p change" of an existing route instead of
			// "add".
			routeStr = "route " + (change ? " -p change " : " add ") + route.getNetwork()
					+ " MASK " + route.getNetmask() + " " + route.getGateway();
			if (route.getMetric() != 0) {
				routeStr += " metric " + route.getMetric();
			}
			// On-link routes are bound to the physical interface and others to the tunnel
			// interface. An index outside 0–99 (tunnel: 1–99) leaves out " IF …", so the command
			// names no interface.
			if (route.isOnLink()) {  
				if ((TunTap.getInstance().getPhysicalInterfaceIndex() >= 0)
						&& (TunTap.getInstance().getPhysicalInterfaceIndex() < 100)) {
					routeStr += " IF " + TunTap.getInstance().getPhysicalInterfaceIndex();
				}
			} else {
				// 确保隧道存在
				if ((TunTap.getInstance().getTunnelInterfaceIndex() > 0)
						&& (TunTap.getInstance().getTunnelInterfaceIndex() < 100)) {
					routeStr += " IF " + TunTap.getInstance().getTunnelInterfaceIndex();
				}
			}
			CommandRunner.runElevatedAndGetOutput(routeStr, false);
		} else if ( OsUtils.isMacOs() || OsUtils.isFreeBsd() ) {
			if (route.getNetwork().equals("0.0.0.0")) {
				routeStr = "route -n " + (change ? " change " : " add ")
						+ " default " + route.getGateway();
			} else {
				routeStr = "route -n add " + hostFlag + route.getNetwork()
						+ " " + route.getGateway()
						+ (isHost ? "" : 
							(route.getNetwork().equals("0/1")?"":(" "+route.getNetmask())) );
			}
			if (OsUtils.isMacOs()) {
				CommandRunner.runAndGetOutput(routeStr, false, false);	
			} else {
				CommandRunner.runAndGetOutput(routeStr, false, false);
			}
		} else {
			log.warn("Cann't support this platform's route configuration");
		}
		// Logged after running. On unsupported platforms the string stays empty.
		if (log.isDebugEnabled()) {
			log.debug("run route add command:" + routeStr);
		}

	}
	/*
	 * Linux: route del [-net|-host] target [gw Gw] [netmask Nm]Windows: route delete network [mask netmask] ;
	 */
	public static void deleteRoute(RouteEntry route) {
		// Same validation and host/net selection as applyRoute. No metric is passed on any
		// platform.
		if (!hasAddressFields(route)) {
			return;
		}
		String command = "";
		boolean isHost = false;
		String hostFlag = "";
		if (route.getNetmask().equals("255.255.255.255")) {
			hostFlag = " -host ";
			isHost = true;
		} else {
			hostFlag = " -net ";
		}
		String routeStr = "";
		if (OsUtils.isLinux()) {
			routeStr = "route -n del "+hostFlag+route.getNetwork() + " gw " + route.getGateway()
					+ (isHost ? "" : " netmask " + route.getNetmask());
			CommandRunner.runElevatedAndGetOutput(routeStr, false);
		} else if (OsUtils.isSolaris()) {
			routeStr = "route -n delete "+hostFlag+route.getNetwork() + " " + route.getGateway()
					+ (isHost ? "" : " netmask " + route.getNetmask());
			CommandRunner.runElevatedAndGetOutput(routeStr, false);
		} else if (OsUtils.isWindowsNtFamily()) {			
			// Host routes are deleted by network and mask only, and other routes also name the
			// gateway.
			if (route.getNetmask()!=null &&route.getNetmask().equals("255.255.255.255")) {
				routeStr = "route delete " + route.getNetwork() + " MASK " + route.getNetmask() + " ";
			} else {
				routeStr = "route delete " + route.getNetwork() + " MASK "+ route.getNetmask() + " " + route.getGateway();					
			}
				
			CommandRunner.runElevatedAndGetOutput(routeStr, false);
		} else if ( OsUtils.isMacOs() || OsUtils.isFreeBsd() ) {
			routeStr = "route -n delete "+hostFlag+route.getNetwork() + " " + route.getGateway()
					+ (isHost ? "" : " " + route.getNetmask());
			CommandRunner.runAndGetOutput(routeStr, false, true);
		} else {
			log.warn("Cann't support this platform's route configuration");
		}
		if (log.isDebugEnabled()) {
			log.debug("run route delete command:" + routeStr);
		}
		// Logged even when the platform branch ran nothing.
		log.info("delete route:"+route);
	}	
	public static void rebindDefaultRoute() {
		List routes = VpnSettings.getInstance().getRoutes();
		RouteEntry defaultRoute = null;
		boolean defaultChanged = false;
		int metric = 0;
		int count = routes.size();
		for (int i = 0; i < count; i++) {
			RouteEntry route = (RouteEntry)routes.get(i);
			if (route.getNetwork().equals("0.0.0.0")) {
				defaultChanged = true;
				metric = route.getMetric();
				defaultRoute = route;
				// change default route
				if( OsUtils.isMacOs()){
					//set default route's gateway = new gateway
					applyRoute(route, true);
				} else {
					// the default route is handled after the loop
					continue;
				}
			}
			//add new route
			addRoute(route);
		}

		// Adds a host route to the resolved local peer address through the original default
		// gateway, with metric 20 and marked on-link (on Windows, bound to the physical
		// interface). This keeps traffic to that address off the new default. If the address is
		// unresolved, it returns before the Windows default rework.
		if (defaultChanged && (OsUtils.isWindowsNtFamily() || OsUtils.isMacOs())) {			
			//windows Set initial route:
			PeerInfo peerInfo = PeerInfo.getLocalInfo();
			if (peerInfo.getResolvedAddress() == null) {
				return;
			}
			
			RouteEntry route = new RouteEntry(peerInfo.getResolvedAddress().getHostAddress(), "255.255.255.255", TunTap.getInstance().defaultGateway, 20);
			route.setOnLink(true);
			addRoute(route);
			
			if( OsUtils.isMacOs()){
			}
			//Change default route's gateway
			if (OsUtils.isWindowsNtFamily()) {
				// set default route
				route = new RouteEntry("0.0.0.0", "0.0.0.0", TunTap.getInstance().defaultGateway, (metric+5000));
				// The original default is changed to a metric 5000 higher, e.g. 10 becomes 5010,
				// and then the settings' default route is added. On Windows the lower-metric
				// default, the one from the settings, is preferred.
				route.setOnLink(true);
				applyRoute(route, true);
				addRoute(defaultRoute);
			}
		}
	}

	// Clear all VPN-related routing
	public static synchronized void clearRoutes() {
		// Non-default routes are deleted on every platform. The default entry is deleted only on
		// Windows; on macOS it is pointed back at the original gateway by an add followed by a
		// change. Synchronized so two clears do not interleave their commands.
		List routes = VpnSettings.getInstance().getRoutes();
		boolean defaultRoute = false;
		
		int count = routes.size();
		for (int i = 0; i < count; ++i) {
			RouteEntry route = (RouteEntry)routes.get(i);
			defaultRoute = false;
			if (route.getNetwork().equals("0.0.0.0")) {
				defaultRoute = true;
				if( OsUtils.isMacOs()){
					//set original default gateway
					route.setGateway(TunTap.getInstance().defaultGateway);					
					applyRoute(route, false);
					applyRoute(route, true);
				}
			}
			// OS X does not need to delete
			if(OsUtils.isWindowsNtFamily() || !defaultRoute){
				deleteRoute(route);
			}
		}
		// Empties the list returned by VpnSettings in place, then reloads routes from an empty
		// string.
		routes.clear();
		VpnSettings.getInstance().loadRoutes("");
	}
	// Add route operation
	public static void addRoute(RouteEntry route) {
		applyRoute(route, false);
	}
	// Vista & 7 need to set default route
	public static void setVistaDefaultRoute(RouteEntry route) {
		if (!hasAddressFields(route)) {
			return;
		}
		String routeStr = "netsh interface ip set route 0.0.0.0/0 \""+ TunTap.getInstance().getPhysicalInterfaceIndex() + "\" " + route.getGateway() + "  metric=" + route.getMetric();
		log.info("vista/7 set default route:"+route);
		CommandRunner.runAndGetOutput(routeStr, false, false);		
	}
	/**
	 * The arguments are ignored. A failure is printed to standard error and does not propagate.
	 */
	public static void enableIpForwardingOnStart(String[] args) {
		try {
			RouteNatConfigurer.setIpForwarding(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwarding is always set to match enableIPRouter, so when the setting is absent (default
	 * false) forwarding is turned off. NAT is handled only on macOS/FreeBSD. Enabling it needs a
	 * non-blank natInterface; otherwise a warning is logged and the method returns without
	 * changing NAT.
	 */
	public static void applyNatSettings(){
		boolean enableNAT = ConfigStore.getBoolean("enableNAT",
				false);
		boolean enableIPRouter = ConfigStore.getBoolean("enableIPRouter", false);
		try {
			if (enableIPRouter) {
				RouteNatConfigurer.setIpForwarding(true);
			} else {
				RouteNatConfigurer.setIpForwarding(false);
			}
		} catch (Exception e) {
			log.error(e,e);
		}
		if( OsUtils.isMacOs() || OsUtils.isFreeBsd()) {
			if (enableNAT) {
				String natInterface = ConfigStore.getStringOrDefault("natInterface",
						"").trim();
				if (natInterface.equals("")) {
					log.warn(ResourceManager.getBundleString(
							"vpn", "setNATInterfaceFirst"));
					return;
				}
				// Execute NAT 
				RouteNatConfigurer.setNatEnabled(natInterface, true);				
			} else {
				RouteNatConfigurer.setNatEnabled("", false);
			}
		}		
	}	
	
}
