/*
 * Starts the proxy server: creates an RMI registry on port 5858, constructs ProxyAPIImpl (which
 * starts its UDP heartbeat listener and idle sweeper), reads admin.properties for the listen
 * address and binds the object as ProxyAPI. Any exception makes startServer log it and return
 * false.
 */
package server.proxy;

import com.elviro.common.Logging;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import app.admin.util.ProxyUtil;
import app.config.ServerConfig;

public class ProxyServerLauncher implements Logging
{
	public static boolean startServer()
	{
		try
		{
			//create new rmiregistry listening on port 5858 locally
			if(logger.isDebugEnabled())
				logger.debug("Creating rmi registry...");
			// The registry must exist before rebind; if port 5858 is already taken this throws and
			// startup fails.
			LocateRegistry.createRegistry(5858);
			if(logger.isDebugEnabled())
			{	
				logger.debug("Created rmi registry, and it listening on 5858...");
				logger.debug("Constructing server implementations...");
			}
			//construct the remote object
			ProxyAPIImpl rsi = new ProxyAPIImpl();
			if(logger.isDebugEnabled())
				logger.debug("Binding server to registry...");
			ServerConfig config=new ServerConfig();
			String path=ProxyUtil.resolveUserPath("admin.properties");
			String listenAddr="127.0.0.1";
			Properties p=ServerConfig.readPropertiesFile(path);
			if(p==null)
			{
				logger.error("Cann't load \""+path+"\". Use default setting.");
				p=new Properties();
			}
			try
			{
				config.init(p,"proxyadmin");
			}
			catch(Exception e)
			{
				logger.error(e,e);
			}
			listenAddr=config.getString("listenAddr",listenAddr);
			config.getString("productName","A-Proxy");
			config.getString("version","unknown version");
			//create binding names entry
			Naming.rebind("rmi://"+listenAddr+":5858/ProxyAPI",rsi);
			logger.info("Administration Engine started successfully.");
			return true;
		}
		catch(Exception ee)
		{
			logger.error(ee.getMessage(),ee);
			return false;
		}
	}
	
	public static void main(String args[])
	{
		boolean ok=startServer();
		// A failed start exits the process with status 1.
		if(!ok)
			System.exit(1);
	}

}
