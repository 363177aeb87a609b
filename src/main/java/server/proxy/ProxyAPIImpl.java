/*
 * RMI entry point that routes a client's call to a server-side class and tracks per-client state.
 * invoke checks the id, then runs the call locally or forwards it to another server's registry.
 * Locally, a class's directly declared marker interface picks a per-client StatefulProxy or the
 * shared StatelessProxy. Creating a stateful proxy also opens a SessionEntry; UDP heartbeats raise
 * its activity and the periodic sweep destroys sessions still at zero. Ids, callbacks, proxies and
 * sessions live in static tables keyed by the decimal string of the id.
 */
package server.proxy;

import com.elviro.common.ClientCallback;
import com.elviro.common.Logging;
import com.elviro.common.ProxyAPI;
import com.elviro.common.ProxyService;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public class ProxyAPIImpl extends UnicastRemoteObject implements ProxyAPI,Logging,ProxyService
{
	private transient boolean verbose=false;// set true for debugging

	// A class debugging logger
	private static transient Logger logger = LogConfig.getLogger("com.elviro.server.proxy.ProxyAPIImpl");
	// Store the next client id that should be assigned
	private static long nextId=0L;
	// Store all the client callbacks keyed by client id
	private static java.util.Hashtable clientCallbacks = new java.util.Hashtable();
	// Store all the stateful remote objects keyed by client id
	private static java.util.Hashtable statefulProxies = new java.util.Hashtable();
	private static StatelessProxy statelessProxy = new StatelessProxy();
	
	/**
	 * Only getOrCreateStateful adds entries, so only clients that used a stateful class are swept.
	 */
	public static java.util.Hashtable sessions=new java.util.Hashtable();
    /**
     * Sole constructor
     */
    public ProxyAPIImpl() throws RemoteException
    {
        super();
		// Constructing this object also starts the UDP heartbeat listener, which in turn starts
		// the idle sweeper.
		UdpTouchListener listener=new UdpTouchListener(this);
		listener.start();
	}

	//@return a client-specific ID
	@Override
	public synchronized long register(ClientCallback callback) throws RemoteException
	{
		// Ids come from one counter shared with allocateId and wrap to 0 at Long.MAX_VALUE; the
		// callback is stored under the returned id.
		if (nextId >= Long.MAX_VALUE)
			nextId=0;
		long clientId=nextId++;
		clientCallbacks.put(clientId+"",callback);	
		if(logger.isDebugEnabled())
			logger.debug("register from client:"+nextId);
		return clientId;
	}

	//@return a new ID
	@Override
	public synchronized long allocateId() throws RemoteException
	{
		if (nextId >= Long.MAX_VALUE)
			nextId=0;
			long clientId=nextId++;
		return clientId;
	}


	/*
	 * destroy the id's instance of remote object and remove the client callback
	 * If id is invalid, tell the client by throw RemoteException
	 */
	@Override
	public synchronized void destroy(long id) throws RemoteException
	{
		if(!isValidId(id))
			throw new RemoteException("ID is invalid");
		// The stateful proxy's instance map is released before its entry is removed; a client that
		// never used a stateful class just has its callback and session keys removed.
		if(statefulProxies.containsKey(id+""))
		{
			((StatefulProxy) statefulProxies.get(id+"")).destroy();
			statefulProxies.remove(id+"");
		}
		if(clientCallbacks.containsKey(id+""))
			clientCallbacks.remove(id+"");
		sessions.remove(id+"");
		if(logger.isDebugEnabled())
			logger.debug("Destroyed "+id);
	}

	//@return specific value of remote object by the client ID
	@Override
	public Object invoke(String className,String methodName,Object[] args,String host,long id) throws RemoteException
	{
		if(logger.isDebugEnabled() && verbose)
		{
			logger.debug("call invoke(server)!");
		}
		if(className==null)
			throw new RemoteException("className is null");
		if(methodName==null)
			throw new RemoteException("methodName is null");
		className=className.trim();
		// Valid means 0 <= id < nextId, so any id handed out by register or allocateId passes,
		// registered or not.
		if(!isValidId(id))
		throw new RemoteException("ID is invalid");

		if(isAuthorized(host))
		{
			try
			{
				return invokeLocal(className,methodName,args,id);
			}
			catch(ProxyException pe)
			{
				throw new RemoteException(pe.getMessage());
			}
		}
		else
		{
			try
			{
				return invokeRemote(className,methodName,args,host,id);
			}
			catch(ProxyException pe)
			{
				throw new RemoteException(pe.getMessage());
			}
		}
	}

	//@return specific value of remote object by the client ID
	@Override
	public Object invoke(String className,String methodName,Object[] args,long id) throws RemoteException
	{
		try
		{
			return this.invoke(className,methodName,args,null,id);
	    }
	    catch(RemoteException re)
	    {
	    	throw re;
	    }
	}

    /**
     * The SessionEntry starts at activity 0, so a new session that gets no heartbeat before the
     * next sweep is destroyed at that sweep.
     */
    private synchronized StatefulProxy getOrCreateStateful(long id){
		StatefulProxy proxy=null;
		if(statefulProxies.containsKey(id+"")){
			proxy=(StatefulProxy) statefulProxies.get(id+"");			
		}
		else{
			proxy=new StatefulProxy();
			statefulProxies.put(id+"",proxy);
			SessionEntry se=new SessionEntry();
			se.sessionId=id;
			se.activity=0;
			sessions.put(id+"",se);
		}
		return proxy;
	}

	private Object invokeLocal(String className,String methodName,Object[] args,long id)throws ProxyException
	{
		if(logger.isDebugEnabled() && verbose)
			logger.debug("call localInvoke(server)");
		String classFullName = "server."+className;			
		Class c=null;
		try
		{
			if(logger.isDebugEnabled() && verbose)
			{
				logger.debug("classFullName: /"+classFullName+"/");
				logger.debug("statefulFullStr: /com.elviro.server.proxy.Stateful/");
				logger.debug("statelessFullStr: /com.elviro.server.proxy.Stateless/");
			}
			c = Class.forName(classFullName);
		}
		catch(Exception e)
		{
			throw new ProxyException("localinvoke: class not found("+classFullName+")");
		}
		// Only interfaces the class declares directly are checked, not ones inherited from
		// superclasses; a class declaring both tags goes to whichever comes first in its
		// implements list.
		Class interfaces[] = c.getInterfaces();

		for(int i=0;i<interfaces.length;i++)
		{
			String interfaceName=interfaces[i].getName().trim();
			if (interfaceName.equals(ProxyCallbackTag.class.getName()))
			{
				StatefulProxy proxy=getOrCreateStateful(id);
				try{
					return proxy.invoke(className, methodName, args,id);
				}
				catch(ProxyException pe)
				{
					throw new ProxyException("Proxy(Instance of com.elviro.server.proxy.Stateful) invoke error:"+pe.getMessage());
				}
			}
			if(interfaceName.equals(ProxyServiceTag.class.getName()))
			{
				try{
					return statelessProxy.invoke(className, methodName, args,id);
				}
				catch(ProxyException pe){
					throw new ProxyException("Proxy(Instance of com.elviro.server.proxy.Stateless) invoke error:"+pe.getMessage());
				}

			}
		}
		throw new ProxyException("localinvoke:c lass type error!");
	}

	private boolean isAuthorized(String host)
	{
		return true;
	}

	private Object invokeRemote(String className,String methodName,Object[] args,String host,long id)throws ProxyException
	{
		// Port 5858 and the name ProxyAPI match what ProxyServerLauncher binds. The caller's
		// callback is registered on the other server to get an id there, the call runs under that
		// id, and the id is destroyed afterwards.
		String serverURL="rmi://"+host+":5858/ProxyAPI";
		try
		{
			ProxyAPI ap= (ProxyAPI)Naming.lookup(serverURL);
			long newClientId=ap.register((ClientCallback) clientCallbacks.get(id+""));
			Object res=ap.invoke(className,methodName,args,host,newClientId);
			ap.destroy(newClientId);
			return res;
		}
		catch(Exception e)
		{
			throw new ProxyException(e.getMessage());
		}
	}

	public synchronized void touchSession(long id)
	{
		// Unknown or already destroyed ids are ignored, so stray heartbeats do nothing.
		if(sessions.containsKey(id+""))
		{
			((SessionEntry)sessions.get(id+"")).activity++;
		}
	}

	public synchronized void sweepIdleSessions()
	{
		Enumeration e=sessions.elements();
		while(e.hasMoreElements())
		{
			SessionEntry s=(SessionEntry)e.nextElement();
			// Example: a session touched twice since the last sweep has activity 2, is reset to 0
			// and survives; if no heartbeat arrives before the following sweep it is destroyed.
			// Errors from destroy are ignored.
			if(s.activity==0)
			{
				try
				{
					this.destroy(s.sessionId);
				}catch(Exception ex){}
			}
			else
			{
				s.activity=0;
			}
		}

	}

	private boolean isValidId(long id)
	{
		if(id<nextId && id>=0)
			return true;
		else
			return false;
	}
}
