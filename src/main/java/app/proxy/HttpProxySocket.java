/*
 * Makes a socket that connects to an upstream HTTP proxy and opens a CONNECT tunnel to the
 * requested endpoint, so callers can use it as if it were connected directly. connect stores the
 * target address and port, which getInetAddress and getPort report in place of the proxy's.
 * establishTunnel picks the authentication scheme. Basic sends a header built from the stored
 * credentials. NTLM hands the work to commons-httpclient's ProxyClient, whose socket then serves
 * the stream getters. Credentials must be set before connect so Basic is sent on the first
 * request; otherwise the scheme is taken from a 407 reply and the request is sent again.
 */
package app.proxy;

import com.elviro.common.encrypt.Base64Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import app.log.LogConfig;

import org.apache.commons.httpclient.ConnectMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyClient;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

import sun.net.www.protocol.http.HttpURLConnection;

public class HttpProxySocket extends Socket{
     
	private static Logger log = LogConfig.getLogger(HttpProxySocket.class) ;
	private String proxyHost="192.168.1.27";
	private int    proxyPort=80;
	private int         remotePort=0;
	private InetAddress remoteAddress=null;
    /**
     * connect only sends a CONNECT request while this is false, and close resets it.
     */
    private boolean     tunneled=false;
    // 0: none, 1: Basic, 2: NTLM, 3: Digest
    private int authScheme=0;
    /**
     * Holds the socket opened by ProxyClient on the NTLM path; while authScheme is 2 the stream
     * getters use it instead of this socket's own streams.
     */
    private Socket  proxySocket=null;
    // the upstream proxy's account; none by default
    private String proxyUser="";
    private String proxyPassword="";
    
    public HttpProxySocket() {
         super();
    }
    
    public HttpProxySocket(String server,int port)throws IOException{
    	super(server,port);
    }
    
    public void setProxyCredentials(String user,String password){
    	proxyUser=user;
    	proxyPassword=password;
    }
    
    /**
     * Reports the tunnel target recorded by connect or establishTunnel, not the proxy this socket
     * is attached to.
     */
    public InetAddress getInetAddress() {
         return remoteAddress;
     }
     public int getPort() {
         return remotePort;
     }
     
    
    /**
     * endpoint must be an InetSocketAddress or the cast fails. The proxy connection uses a fixed
     * 10000 ms timeout rather than the timeout argument.
     */
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
         InetSocketAddress epoint = (InetSocketAddress) endpoint;
         remoteAddress=epoint.getAddress();
         remotePort=epoint.getPort();
         super.connect(new InetSocketAddress(proxyHost, proxyPort), 10000);
         if(!tunneled){
        	 // The target's numeric address is passed, so the CONNECT line names an IP rather than
        	 // a host name.
        	 establishTunnel(this,epoint.getAddress().getHostAddress(),epoint.getPort());
         }
     }
    
    public void close()throws IOException{
    	tunneled=false;
    	super.close();
    }
    
    /**
     * The NTLM credentials use the local host name as the workstation. If that lookup fails, the
     * error is logged and the connect goes ahead without credentials.
     */
    private void connectThroughProxyClient(String userName,
			String password,String domain)throws IOException{

		ProxyClient client = new ProxyClient();
	 	client.getHostConfiguration().setHost(remoteAddress.getHostAddress(), remotePort);
        client.getHostConfiguration().setProxy(proxyHost, proxyPort);
        try {
			client.getState().setProxyCredentials(new AuthScope(AuthScope.ANY),
						new NTCredentials(userName,password, InetAddress.getLocalHost().getHostName(), domain));
		} catch (UnknownHostException e) {
			log.error(e.getMessage(),e);
		}

        ProxyClient.ConnectResponse response = client.connect();
        this.proxySocket = response.getSocket();

        // A null socket means the proxy did not accept the CONNECT, so its status line goes into
        // the exception.
        if (proxySocket == null) {
            ConnectMethod method = response.getConnectMethod();
            throw new IOException("Socket not created: " + method.getStatusLine());
        }
	}
    
    /**
     * Returns null on the NTLM path if ProxyClient produced no socket.
     */
    public OutputStream getOutputStream()throws IOException{
    	 // NTLM
    	 if(authScheme==2){
    		if(proxySocket!=null)
    			return proxySocket.getOutputStream();
    		else return null;
        }else{
        	return super.getOutputStream();
        }
    } 
     
    public InputStream getInputStream()throws IOException{
    	 // NTLM
    	 if(authScheme==2){
    		if(proxySocket!=null)
    			return proxySocket.getInputStream();
    		else return null;
    	 }else{
    		 return super.getInputStream();
    	 } 
    }
    
    private void establishTunnel(Socket socket,String host,int port)throws IOException{ 
         remoteAddress=InetAddress.getByName(host);
         remotePort=port;
         OutputStream out=socket.getOutputStream();
         String userName=proxyUser;
         String credentials=new StringBuilder().append(userName).append(":").append(proxyPassword).toString();
         
         // A non-empty user with no scheme chosen switches to Basic. For example, user bob with
         // password pw sends "Proxy-Authorization: Basic " plus the Base64 of "bob:pw".
         if(authScheme==0 && userName!=null && !userName.equals(""))
        	 authScheme=1;

         String authen="";
         if(authScheme==1){
        	 String encodedLogin=Base64Codec.getInstance().encode(credentials.getBytes());
        	 authen="\r\nProxy-Authorization: Basic "+encodedLogin;
         }else if(authScheme==2){
        	 connectThroughProxyClient(userName,proxyPassword,"");
        	 return;
         }else if(authScheme!=0){
        	 throw new IOException("Cann't support Digest authen.");
         }

         // authen begins with CRLF, so its header follows User-Agent on its own line, and the
         // final blank line ends the request.
         String tunnelRequest=new StringBuilder().append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.0\r\n")
                       .append("User-Agent: ").append(HttpURLConnection.userAgent)
                       .append(authen)
                       .append("\r\n\r\n").toString();
         byte buffer[];
         try {
              // Falls back to the default charset when the JVM has no charset named ASCII7.
              buffer =tunnelRequest.getBytes("ASCII7");
         }
         catch (UnsupportedEncodingException e) {
              buffer =tunnelRequest.getBytes();
         }
         out.write(buffer);
         out.flush();
         String responseLine=readResponseBlock(socket.getInputStream());
         if(responseLine==null)
        	 throw new IOException("Http tunnel return null.");
         
         responseLine=responseLine.toLowerCase();
         
         // The reply is lowercased, so the match ignores case. Without the success phrase the
         // tunnel fails unless "407" appears after position 0. For example, "http/1.0 407 proxy
         // authentication required" has it at index 9.
         if(responseLine.indexOf("200 connection established")==-1){
        	 if(responseLine.indexOf("407")<=0)
	        	 throw new IOException("Unable to tunnel through "+
	                                proxyHost+":"+proxyPort+".  Proxy returns \""
	                                +responseLine+"\"");
        	 // pick the scheme the proxy asks for and try again
        	 if(responseLine.indexOf("basic")>0){
        		 authScheme=1;
        	 }else if(responseLine.indexOf("ntlm")>0){
        		 authScheme=2;
        	 }else{
        		 authScheme=3;
        	 }
        	 // Sends a new CONNECT on the same socket with the chosen scheme. Scheme 3 then ends
        	 // in the Digest IOException.
        	 establishTunnel(socket,host,port);
         }
    }
    
	// reads up to the empty line ending the headers, keeping only the first line
	private String readResponseHeaders(InputStream sin)throws IOException{
		byte buf[]=new byte[1024];
		int n;
		int pos=0;
		int j=0;
		boolean crlf=false;
		// j counts consecutive line feeds and carriage returns are skipped, so the loop stops at
		// "\r\n\r\n". Only bytes before the first line feed are kept, up to 1024.
		while(j<2){
			n=sin.read();
			if(n<0)
				throw new IOException("Unexpected EOF from proxy");
			if(n=='\n'){
				crlf=true;
				j++;
				continue;
			}
			if(n!='\r'){
				j=0;
				if(crlf==false&&pos<buf.length)
					buf[pos++]=(byte)n;
			}
		}
		String line=null;
		    	 
		try{
    	 line=new String(buf,0,pos,"ASCII7");
        }catch (UnsupportedEncodingException e) {
        	line = new String(buf,0,pos);
        }
		return line;
     }
    
	// a single read of the proxy's reply
	private String readResponseBlock(InputStream in)throws IOException {

	    byte buffer[] = new byte[1024];
	    int count = 0;

	    // A single read of up to 1024 bytes, so a reply split across packets may be only partly
	    // seen. It is decoded with the default charset.
	    int readLength = in.read(buffer, count, 1024 - count);
	    if(readLength<0){
	    	throw new IOException("Unexpected EOF from proxy");
	    }

	    return new String(buffer,0,count+readLength);
	 }
	
}
