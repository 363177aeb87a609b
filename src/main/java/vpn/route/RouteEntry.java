/*
 * Holds one route (network, netmask, gateway, metric, plus an on-link flag) and converts lists of
 * routes to and from a semicolon-separated text form. parseRoutes reads each segment through
 * StringUtil lookups of the keys network, netmask, gateway and metric, and formatRoutes and
 * toString write those same key names back out. The on-link flag is not part of the text form;
 * isOnLink derives it partly from the shared TunTap default gateway.
 */
package vpn.route;

import com.elviro.common.StringUtil;
import com.elviro.vpn.common.TunTap;

import java.util.LinkedList;
import java.util.List;

public class RouteEntry {
	private String network = "";
	private String netmask = "";
	private String gateway = "";
	private int metric = 0;
	private boolean onLink = false;
	
	
	public static List<RouteEntry> parseRoutes(String text) {
		List routes = new LinkedList();
		String[] vars = text.split(";");
		for (int i = 0 ; i < vars.length ; i++){
			if(vars[i] == null || vars[i].equals("")) continue;
			String network = StringUtil.getParam(vars[i], "network");
			String netmask = StringUtil.getParam(vars[i], "netmask");
			String gateway = StringUtil.getParam(vars[i], "gateway");
			int metric = 0;
			if (StringUtil.getParam(vars[i], "metric") != null){
				metric = StringUtil.getIntParam(vars[i], "metric");
			}
			routes.add(new RouteEntry(network,netmask,gateway,metric));
		}
		return routes;
	}
	
	public String toString(){
		RouteEntry entry = this;
		String str =
			"network="+entry.getNetwork()+","+
			"netmask="+entry.getNetmask()+","+
			"gateway="+entry.getGateway()+","+
			"metric="+entry.getMetric()+";";
		return str;
	}	
	
	/**
	 * Each entry ends with ';', so an empty list yields "" and two entries yield two
	 * ';'-terminated segments in list order; elements must be RouteEntry or the cast throws.
	 */
	public static String formatRoutes(List list) {		
		String str = "";
		
		int count = list.size();		
		for (int i = 0 ;i<count; i++){
			RouteEntry entry = (RouteEntry)list.get(i);
			str += "network="+entry.getNetwork()+","+
			"netmask="+entry.getNetmask()+","+
			"gateway="+entry.getGateway()+","+
			"metric="+entry.getMetric()+";";
		}		
		return str;
	}
	/**
	 * Metric 0 means no metric; applyRoute then leaves the metric argument off the command.
	 */
	public RouteEntry(String network,String netmask,String gateway){
		this.network = network;
		this.netmask = netmask;
		this.gateway = gateway;
		this.metric = 0;
	}
	
	

	public RouteEntry(String network, String netmask, String gateway, int metric) {
		super();
		this.network = network;
		this.netmask = netmask;
		this.gateway = gateway;
		this.metric = metric;
	}

	/**
	 * Two routes are equal on network, netmask and gateway alone; metric and the on-link flag are
	 * ignored.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof RouteEntry)) {
			return false;
		}

		RouteEntry entry = (RouteEntry)obj;
		return (entry.network.equals(network) && entry.netmask.equals(netmask) && entry.gateway.equals(gateway)) ? true : false;
	}

	public String getGateway() {
		return this.gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public int getMetric() {
		return this.metric;
	}

	public void setMetric(int metric) {
		this.metric = metric;
	}

	public String getNetmask() {
		return this.netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public String getNetwork() {
		return this.network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	/**
	 * Reports true either when the flag was set or when the gateway matches TunTap's default
	 * gateway, so a route through the original gateway counts as on-link even if setOnLink was
	 * never called.
	 */
	public boolean isOnLink() {
		boolean bool = this.onLink;

		if (this.gateway.equals(TunTap.getInstance().defaultGateway)) {
			bool = true;
		}
		return bool;
	}

	public void setOnLink(boolean onLink) {
		this.onLink = onLink;
	}
	
}
