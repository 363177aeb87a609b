/*
 * Resolves a class named under the server package, finds a public method matching the runtime
 * types of the arguments, and calls it on an instance cached per class name in the instances
 * table. getOrCreateInstance builds that instance with the no-argument constructor on first use
 * and reuses it afterwards, so each proxy object holds at most one instance per class. Lookup,
 * creation and call failures are reported as ProxyException.
 */
package server.proxy;

import com.elviro.common.ProxyService;

import java.lang.reflect.Method;
import java.util.Hashtable;

//react as a proxy to hold real object
public class BaseProxy implements ProxyService
{
	public Hashtable instances=new Hashtable();

	public Object invoke(String className,String methodName,Object[] args,long id)throws ProxyException
	{
		String classFullName = "server."+className;
		Class c=null;
		try
		{
			c = Class.forName(classFullName);
		}
		catch(Exception e)
		{
			throw new ProxyException("BaseProxy.invoke():no this class");
		}
		int pLen=args.length;
		Class[] paramType=new Class[pLen];
		// Types come from the arguments' runtime classes, so getMethod needs an exact match: an
		// Integer argument finds m(Integer) but not m(int). A null element throws
		// NullPointerException here, outside any ProxyException wrapping.
		for(int i=0;i<pLen;i++)
			paramType[i]=args[i].getClass();
		Object res=null;
		Method m =null;
		boolean returnNothing=false;//if true, the return will be null
		
		try
		{
			m = c.getMethod(methodName,paramType);
			Class returnType=m.getReturnType();
			if(returnType.getName().equals("void")||returnType.getName().equals("Void"))
				returnNothing=true;			
		}
		catch(Exception e)
		{
			throw new ProxyException("BaseProxy.invoke():method can not be found "+e.getMessage());
		}
		Object o=getOrCreateInstance(c,className);
		try
		{
			res=m.invoke(o,args);
			
		}
		catch(Exception e)
		{
			throw new ProxyException("BaseProxy.invoke():invoke method error."+e.getMessage());
		}
		if(returnNothing)
		{
			res=null;
		}
		return res;
	}

	private synchronized Object getOrCreateInstance(Class c,String classFullName) throws ProxyException
	{
		Object o = null;
		if(instances.containsKey(classFullName))
		{
			o=instances.get(classFullName);
		}
		else
		{
			try
			{
				o  = c.newInstance();
			}
			catch(Exception e)
			{
				throw new ProxyException("BaseProxy.newInstance():create instance error");
			}
			instances.put(classFullName,o);
		}
		return o;
	}

	private boolean isSerializable(Class c)
	{
		if(c.getName().equals("void") || c.getName().equals("Void"))
			return true;
		try
		{
			Class[] interfaces=c.getInterfaces();
			for(int i=0;i<interfaces.length;i++)
			{
				if(interfaces[i].getName().trim().equals("java.io.Serializable"))
					return true;
			}
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
