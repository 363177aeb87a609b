/*
 * Thread that, every three seconds, flips http_proxy between false and true (false when i is
 * even), keeps ftp_proxy false, and sends the updated ProxySettings to target's settingsChanged;
 * target must be a ClientCallback set before start.
 */
package server.proxy;

import com.elviro.common.ClientCallback;

import java.util.Hashtable;

class ProxySettingsPusher extends Thread{
	Object target=null;

	public ProxySettingsPusher(){

	}

	public void setTarget(Object target)
	{
		this.target=target;
	}

	@Override
	public void run()
	{
		options.ProxySettings settings=new options.ProxySettings();
		Hashtable r=new Hashtable();
		int i=0;
		while(true)
		{
			System.out.println("i: "+i);
			try{
				r.put("http_proxy", ((i%2!=0)?new Boolean(true):new Boolean(false)));
				r.put("ftp_proxy", new Boolean(false));
				settings.update(r);	
				((ClientCallback)target).settingsChanged(settings);	
				Thread.sleep(3*1000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			i++;
		}
	}
}
