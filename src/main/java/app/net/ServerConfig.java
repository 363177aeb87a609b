/*
 * Keeps one lazily created server configuration: a multicast flag and port (false and 53 by
 * default), a table of zones keyed by name, and the UDP worker built from this configuration.
 * addZone stores a zone and also makes its name the suffix that isInDomain tests against. findZone
 * returns the first stored zone whose key ends the queried name.
 */
package app.net;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import app.dns.UdpServer;
import app.log.LogConfig;

public class ServerConfig {

	private boolean multicast;
	private int port;
	private Hashtable zones;
	private static Logger log = LogConfig.getLogger(ServerConfig.class);

	private static ServerConfig instance = null;
	
	// name of the most recently added zone
	private String domainSuffix = "";
	
	private UdpServer worker = null;
	
	public static ServerConfig getInstance(){
		// transparently create if doen't exist
		if(instance==null)
			instance = new ServerConfig();
		return instance;
	}
	
	public String toString(){
		return "MC = " + this.multicast + ", port = " + this.port;
	}
	
	/**
	 * Hashtable key order is not defined, so if several keys end the name (say "b.c" and "c" for
	 * "a.b.c"), either zone may be returned; null comes back when no key matches.
	 */
	public Zone findZone(String name){
		
		for(Enumeration e = zones.keys(); e.hasMoreElements(); ){
			String key = (String)e.nextElement();
			if (log.isDebugEnabled())
				log.debug("checking: " + key);
	
			if(name.endsWith(key)){
				return (Zone)zones.get(key);
			}
		}
		if (log.isDebugEnabled())
			log.warn("zone not found: " + name);

		return null;
	}
	
	public int getPort(){
		return this.port;
	}
	
	public void addZone(Zone z){
		domainSuffix = z.getName();
		zones.put(z.getName(), z);
	}
	
	public boolean isInDomain(String domain)
	{
		return domain.endsWith(this.domainSuffix);
	}
	
	public boolean isMulticast(){
		return this.multicast;
	}
	
	private ServerConfig(){
		this(false, 53);
	}
	
	private ServerConfig(boolean mc, int port){
		this.zones = new Hashtable();
		this.multicast = mc;
		this.port = port;
	}
	

	/**
	 * Each call builds a new UdpServer from this configuration, and stopWorker only shuts down the
	 * latest one.
	 */
	public void startWorker(){
		worker = new UdpServer(this);
		worker.start();
	}
	
	public void stopWorker(){
		if(worker!=null)
			worker.shutdown();
	}
}
