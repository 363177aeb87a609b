/*
 * Per-client proxy whose instance map is dropped when ProxyAPIImpl destroys that client's session.
 */
package server.proxy;

import java.util.Enumeration;

public class StatefulProxy extends BaseProxy
{
	public void destroy()
	{
		Enumeration e=instances.elements();
		while(e.hasMoreElements())
		{
			Object id=e.nextElement();
			instances.remove(id);
		}
		//here set variables NULL
		instances=null;
	}
}
