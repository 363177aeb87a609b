/*
 * Opens a socket tunnelled through an HTTP proxy by letting Commons HttpClient's ProxyClient send
 * the CONNECT and answer the proxy's authentication challenge. The order of auth schemes comes
 * from a system property and the credentials type from the authSchema argument. Both are set on
 * the client before connect is called.
 */
package app.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.log.LogConfig;

import org.apache.commons.httpclient.ConnectMethod;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

public class ProxyTunnelFactory {
	
	private static Logger log = LogConfig.getLogger(ProxyTunnelFactory.class) ;
	
	public static Socket createTunnelSocket(String host,int port,
             String proxyHost,int proxyPort, String authSchema, String proxyUser,
    		String proxyPassword, String proxyDomain
            ) throws IOException  {

       Socket socket=null;
       
       ProxyClient client = new ProxyClient();

       //默认:NTLM,DIGEST,BASIC
       String authPriority =  System.getProperty("birdProxyAuthPriority", "NTLM,DIGEST,BASIC");
       if(authPriority!=null && !authPriority.equals("")){
    	   
    	   List authPrefs = new ArrayList();
    	   
    	   // Names are not trimmed, so "NTLM, BASIC" yields " BASIC", which is logged and left out
    	   // of the list.
    	   String[] authSchemes = authPriority.split(",");
    	   
    	   for(int i=0;i< authSchemes.length; i++){
    		   
    		   if(authSchemes[i].equalsIgnoreCase("NTLM")){
    			   authPrefs.add(AuthPolicy.NTLM);
    		   }else if(authSchemes[i].equalsIgnoreCase("DIGEST")){
    			   authPrefs.add(AuthPolicy.DIGEST);
    		   }else if(authSchemes[i].equalsIgnoreCase("BASIC")){
    			   authPrefs.add(AuthPolicy.BASIC);
    		   }else{
    			   
    			   log.error("Can't support the authentication authentication scheme named:"+authSchemes[i]);
    		   }
    	   }   
    	   client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
       }
       
       client.getHostConfiguration().setHost(host, port);
       client.getHostConfiguration().setProxy(proxyHost, proxyPort);

       Credentials credentials = null; 
       // Matched ignoring case. NTLM credentials also carry this machine's host name and the
       // domain, while Basic and Digest both use plain user-and-password credentials.
       if(authSchema.equalsIgnoreCase("NTLM")){
    	   credentials = new NTCredentials(proxyUser,proxyPassword, InetAddress.getLocalHost().getHostName(), proxyDomain);
       }else if(authSchema.equalsIgnoreCase("Basic")){
    	   credentials = new UsernamePasswordCredentials(proxyUser,proxyPassword);
       }else if(authSchema.equalsIgnoreCase("Digest")){
    	   credentials = new UsernamePasswordCredentials(proxyUser,proxyPassword);
       }else{
    	   throw new IOException("Cann't support auth method:"+authSchema);
       }
       
       // AuthScope.ANY offers these credentials to whatever host and realm the proxy challenges
       // with.
       client.getState().setProxyCredentials(new AuthScope(AuthScope.ANY), credentials);

       ProxyClient.ConnectResponse response = client.connect();
       socket = response.getSocket();

       // A null socket means the CONNECT did not succeed, and the proxy's status line goes into
       // the exception.
       if (socket == null) {
           ConnectMethod method = response.getConnectMethod();
           throw new IOException("Socket not created: " + method.getStatusLine());
       }
       
       return socket;
    }
}
