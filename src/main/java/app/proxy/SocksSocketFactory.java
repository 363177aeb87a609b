/*
 * Builds sockets that connect through a SOCKS proxy using the JDK's own Proxy support;
 * createSocketByName resolves the host name first and then hands off to createSocket.
 */
package app.proxy;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;

public class SocksSocketFactory  {
	
	/**
	 * Static and overwritten by every createSocket call, so all threads share the most recently
	 * configured proxy.
	 */
	static Proxy proxy=null;
	
    public static Socket  createSocketStub(String host,int port,String proxyHost,int proxyPort,
    		                            String proxyDomain,String proxyUserId,String proxyPassword,String proxyversion) throws Exception {

       Socket socket=null;

	   return socket;
   }

    public static Socket createSocketByName(String host,int port,String proxyHost,int proxyPort,
             String proxyDomain,String proxyUserId,String proxyPassword,String proxyversion) throws Exception {
       InetAddress name=InetAddress.getByName(host);
       return createSocket(name,port,proxyHost,proxyPort,proxyDomain,proxyUserId,proxyPassword,proxyversion);
    }

    public static Socket createSocket(InetAddress address,int port,String proxyHost,int proxyPort,String proxyDomain,
    		final String proxyUserId,final String proxyPassword,String proxyversion) throws Exception {

        	// A null proxy host or a port of 0 falls through to the exception below.
        	if(proxyHost!=null && proxyPort!=0){
        		InetSocketAddress addr=new InetSocketAddress(proxyHost,proxyPort);
        		proxy = new Proxy(Proxy.Type.SOCKS, addr);// 指定代理服务器

        		if(proxyUserId!=null && proxyPassword!=null){
	        		// Authenticator.setDefault is process-wide: it replaces the default
	        		// authenticator for every later connection in the JVM, not just this socket.
	        		Authenticator.setDefault(new Authenticator() { 
					     
	        			protected PasswordAuthentication getPasswordAuthentication() { 
	        				return new PasswordAuthentication(proxyUserId, proxyPassword.toCharArray()); 
	        			}
	        		}); 
        		} 

        		Socket socket=new Socket(proxy);
        		// No timeout is given, so the connect waits as long as the platform allows.
        		socket.connect(new InetSocketAddress(address, port));

        		return socket;
            }

    	throw new Exception("Socks Setting is error!Please set correct Proxy host and port.");
    }

   
}
