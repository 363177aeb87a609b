/*
 * Background thread that, once a minute, asks ProxyAPIImpl to destroy stateful sessions that got
 * no heartbeat since the previous sweep.
 */
package server.proxy;

public class IdleSweeper extends Thread
{
	private ProxyAPIImpl server;
	private final int sweepIntervalMs=60*1000;

	public IdleSweeper(ProxyAPIImpl server)
	{
		this.server=server;
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				Thread.sleep(sweepIntervalMs);
				server.sweepIdleSessions();
			}
			catch(Exception e)
			{
			}	
		}

	}
}
