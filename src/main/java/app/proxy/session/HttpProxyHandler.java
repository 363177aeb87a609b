/*
 * Proxies one HTTP client connection: processReceived parses client bytes into an HttpRequest,
 * optionally checks Basic proxy authorization, opens a tunnel for CONNECT, and otherwise rewrites
 * headers, connects to the target or an upstream proxy and forwards the request. sendBuffered
 * handles the other direction, parsing server bytes into an HttpResponse, filtering and adjusting
 * it, then sending it to the client. Once sslTunnelled is set, both directions copy raw bytes
 * without parsing. Upstream endpoints come from nextCascadeEndpoint or, with load balancing on,
 * from a host list picked sequentially or at random by selectEndpoint. Failures are answered with
 * a small HTML error page or a bare status line before the connection is shut down.
 */
package app.proxy.session;

import app.admin.util.HostEntry;
import app.admin.util.HostList;
import app.config.ConfigException;
import app.config2.ServerSettings;
import app.log.ByteDump;
import app.log.LogConfig;

import com.elviro.common.encrypt.Base64Codec;

import http.HttpConstants;
import http.HttpRequest;
import http.HttpResponse;
import http.RtspParseException;

import ixsano.ChannelException;
import ixsano.ResponseFilter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * HTTP proxy handler for one client connection.
 *
 */
public class HttpProxyHandler extends RemoteRelayHandler {
    public static final String vendorName = "ExampleVendor";

    /**
     * The load balance server pair row in configure file.
     */
    protected static String pairServerRowBegin = "<%PAIR_SERVER_ROW_BEG%>";
    protected static String pairServerRowEnd = "<%PAIR_SERVER_ROW_END%>";
    /**
     * Mode values understood by selectEndpoint; the mode setters accept only 0 and 1 and ignore
     * anything else.
     */
    public static final int SELECT_SEQUENTIAL = 0;
    public static final int SELECT_RANDOM = 1;
    public static final int SELECT_RANDOM_DEFAULT = SELECT_RANDOM;

    protected static String remapRowBegin = "<%REMAP_ROW_BEG%>";
    protected static String remapRowEnd = "<%REMAP_ROW_END%>";

    /**
     * Fixed status lines followed by a blank line, sent as raw strings with no headers or body.
     */
    protected static final String connectFailedResponse = HttpConstants.HTTP_VERSION + " 403 Can't connect" + "\r\n" + "\r\n";
    protected static final String connectEstablishedResponse = HttpConstants.HTTP_VERSION + " 200 Connection established" + "\r\n"
            + "\r\n";
    protected static final String connectionRejectedResponse = HttpConstants.HTTP_VERSION + " 403 Connection Rejected" + "\r\n"
            + "\r\n";

    /**
     * Static and built once in initSettings from productName, so every handler shares the text
     * made by the first one initialized.
     */
    protected static String proxyAuthRequiredResponse;

    protected boolean useLoadBalance = false;

    protected boolean allowSSL;
    protected boolean cascadeSSL;
    protected boolean sslTunnelled;

    /**
     * Non-tunneled request from one client.
     */
    protected HttpRequest request;

    /**
     * Non-tunneled response from the server.
     */
    protected HttpResponse response;

    protected String serverHeader;
    protected HostList pairServers;
    protected HostList loadBalanceServers;

    protected int loadBalanceMode;
    protected int pairServerMode;
    protected ResponseFilter responseFilter;
    protected boolean enabled2;

    protected boolean tunnelPending;

    /**
     * Port used when the request line carries none; initSettings sets it to 80.
     */
    protected int defaultPort;

    public HttpProxyHandler() {
        super();
        enabled2 = true;
        cascadeSSL = true;
        allowSSL = true;
        loadBalanceMode = HttpProxyHandler.SELECT_SEQUENTIAL;
        pairServerMode = HttpProxyHandler.SELECT_SEQUENTIAL;

        sslTunnelled = false;
        serverHeader = "Aproxy http proxy";
        request = null;
        response = null;
        enabled2 = true;

        pairServers = new HostList();
        pairServers.setName("PairServers");
        responseFilter = new ResponseFilter();

        responseFilter.init();
        loadBalanceServers = new HostList();
        loadBalanceServers.setName("LoadBalanceList");
        tunnelPending = false;
    }

    private void resetState() {
    }

    public HttpResponse buildErrorResponse(int statusCode, String message) {
        if (message == null) {
            message = "";
        }
        HttpResponse resp = new HttpResponse();
        // Sets the code and, for the four custom codes, a reason phrase, which also becomes the
        // page title and bold heading below.
        applyErrorStatus(statusCode, resp);
        resp.setVersion(HttpConstants.HTTP_VERSION);

        StringBuilder sb = new StringBuilder();
        sb.append("<HTML><HEAD><TITLE>");
        sb.append(resp.getStatusText());
        sb.append("</TITLE></HEAD>");
        sb.append("<BODY>");
        sb.append("<p>");
        sb.append("HTTP Proxy Server Message:");
        sb.append("<br><br>");
        sb.append("<p>");
        sb.append("<font ").append(">");
        sb.append(resp.getStatusText());
        sb.append("</font>");
        sb.append("<font >");
        sb.append("<b> ");
        sb.append(message);
        sb.append("</b></font>");
        sb.append("</p>");
        sb.append("</BODY>");
        sb.append("</HTML>");
        // The body is set before the headers so that Content-Length reflects the finished HTML.
        resp.setBody(sb.toString());

        resp.setHeader("Content-Type", "text/html");
        resp.setHeader("Content-Length", resp.getBodyLength());
        resp.setHeader("Server", serverHeader);
        resp.setHeader("Date", new Date().toString());
        resp.setHeader("Last-Modified", new Date().toString());
        resp.setHeader("ExpireDate", new Date().toString());
        resp.setHeader("Connection", "close");
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Cache-Control", "no-cache");
        return resp;
    }

    public HttpResponse buildStatusResponse(int statusCode) {
        // A null message becomes empty inside buildErrorResponse, so the page shows only the
        // status text.
        return buildErrorResponse(statusCode, null);
    }

    /**
     * Verify the host name from client-requested target.
     *
     * @return true if the host may be acceptable; otherwise return false;
     */
    protected boolean verifyHost(HttpRequest req) throws IOException {
        return false;
    }

    /**
     * Check for proxy authorization.
     */
    private boolean checkProxyAuth(HttpRequest req) {
        // With no header the client gets the 407 challenge and false is returned; processReceived
        // then shuts the connection down.
        String authStr = req.getHeader("Proxy-Authorization");
        if (authStr == null) {
            try {
                sendString(proxyAuthRequiredResponse);
            } catch (IOException e) {
            }
            return false;
        }

        // The header is expected as "scheme credentials"; fewer than two space-separated parts
        // closes the connection.
        String[] strs = authStr.split(" ");
        if (strs.length < 2) {
            onShutdown();
            return false;
        }
        // The scheme match is a case-insensitive substring test for "basic", after which the
        // decoded credentials are split on ':' and only the first two parts are used; for a
        // decoded "a:b", "a" goes to setDomain and "b" to setUsername before validation.
        if (strs[0].toLowerCase().indexOf("basic") >= 0) {
            try {
                String unencoded = Base64Codec.getInstance().decode(strs[1]);
                String[] unamePass = unencoded.split(":");
                if (unamePass == null || unamePass.length < 2) {
                    onShutdown();
                    return false;
                }

                if (getInstance() != null) {
                    ServerSettings settings = new ServerSettings();
                    settings.setDomain(unamePass[0]);
                    settings.setUsername(unamePass[1]);
                    if (getInstance().validate(settings)) {
                        return true;
                    }
                    // A failed validation sends the challenge again so the client can retry with
                    // new credentials.
                    sendString(proxyAuthRequiredResponse);
                    return false;
                }
                // With no validator available, false is returned without sending any reply to the
                // client.
                log.warn("No auth instance configured.");
                return false;
            } catch (IOException e) {
                log.error(e, e);
                return false;
            }
        }
        log.warn("Can't support the auth mothod:" + strs[0]);
        return false;
    }

    public boolean isHandledLocally() {
        return false;
    }

    protected boolean isConnectSkipped() {
        return false;
    }

    @Override
    public void onShutdown() {
        if (!isActive()) {
            return;
        }

        super.onShutdown();
    }

    public static void applyErrorStatus(int statusCode, HttpResponse res) {
        String statusMsg = null;
        // Codes other than the four listed only get their numeric status set; the reason phrase is
        // left untouched.
        switch (statusCode) {
            case 520:
                statusMsg = "Unable to Connect to Remote Host  ";
                break;
            case 530:
                statusMsg = "This Host is Forbidden  ";
                break;
            case 531:
                statusMsg = "Access denied   ";
                break;
            case 542:
                statusMsg = "Non-Proxy Request  ";
                break;
        }
        res.setStatusCode(statusCode);
        if (statusMsg != null) {
            res.setReasonPhrase(statusMsg);
        }
    }

    public boolean isEnabled() {
        return this.enabled2;
    }

    public boolean isUseLoadBalance() {
        return useLoadBalance;
    }

    public void sendErrorResponse(int statusCode, String message) {
        try {
            sendResponse(buildErrorResponse(statusCode, message));
        } catch (IOException e) {
        }
        // The connection is shut down even when sending the page failed, since the IOException is
        // swallowed.
        onShutdown();
    }

    /**
     * Returns the host and port to connect to: the requested target, or an upstream proxy when cascading.
     */
    public HostEntry resolveUpstreamEndpoint() throws Exception {
        HostEntry he;
        // Starts from the requested host and port; without cascading these are returned unchanged.
        he = new HostEntry(request.getHost(), request.getPort());
        if (isCascade()) {
            if (isUseLoadBalance()) {
                // With load balancing the picked entry replaces the target entirely and may be
                // null when the list is empty.
                he = nextLoadBalanceEndpoint();
            } else {
                // Without load balancing an empty pool raises an exception, and only host and port
                // are copied into the existing entry.
                HostEntry host = nextCascadeEndpoint();
                if (host == null) {
                    throw new Exception("No proxy is avaliable !");
                }
                he.setHostName(host.getHostName());
                he.setPort(host.getPort());
            }
        }
        return he;
    }

    public int getLoadBalanceMode() {
        return loadBalanceMode;
    }

    public int getPairServerMode() {
        return this.pairServerMode;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public boolean isAllowSSL() {
        return allowSSL;
    }

    public boolean isCascadeSSL() {
        return cascadeSSL;
    }

    public boolean isSslTunnelled() {
        return sslTunnelled;
    }

    /**
     * Setup Proxy server to tunnel and transfer data transparently
     */
    private boolean establishSslTunnel() {
        // When SSL is not allowed the client gets the 403 rejection line and false, whether or not
        // sending it succeeded.
        if (isAllowSSL() == false) {
            try {
                sendString(connectionRejectedResponse);
                return false;
            } catch (IOException e) {
                log.error(getName() + ": rejecting SSL tunnel error", e);
                return false;
            }
        }

        String host = request.getHost();
        int port = request.getPort();
        boolean cascaded = false;

        // The upstream proxy is used only when both cascading and cascadeSSL are on; with
        // cascading but not cascadeSSL, connectWithRetry goes straight to the requested host.
        if (isCascade() && isCascadeSSL()) {
            cascaded = true;
        }

        try {
            if (cascaded) {
                HostEntry he = resolveUpstreamEndpoint();
                host = he.getHostName();
                port = he.getPort();
            }
            if (isCascade()) {
                connectWithRetry(host, port); //connect cascaded proxy level
            } else {
                connectTo(host, port);
            }
            // The flag is set before any reply so that the upstream's own answer to the CONNECT
            // below already passes to the client raw through sendBuffered.
            sslTunnelled = true;

            if (cascaded) {
                // Through an upstream proxy a new CONNECT for the original target is sent to it
                // and its answer reaches the client; with a direct connection this handler answers
                // 200 itself.
                String connect = "CONNECT " + request.getHost() + ':' + request.getPort() + ' ' + HttpConstants.HTTP_VERSION + "\r\n"
                        + "\r\n";
                receiveAllBytes(connect.getBytes()); // send
            } else {
                sendString(connectEstablishedResponse);
            }
        } catch (UnknownHostException h) {
            return false;
        } catch (IOException ex) {
            if (ex instanceof ConnectException) {
                return false;
            }
            log.error(getName() + ": SSL failed. Host and port " + host + ":" + port, ex);
            try {
                sendString(connectFailedResponse);
            } catch (IOException ioex) {
            }
            return false;
        } catch (Exception ex) {
            log.error(getName() + ": ", ex);
            return false;
        }

        serverName = "HTTP PROXY(with SSL)";
        if (isUseSocksProxy()) {
            serverName = "HTTP PROXY(over SOCKS with SSL) ";
            if (isCascade()) {
                serverName = "HTTP PROXY(cascaded proxy over SOCKS with SSL) ";
            }
        }

        // The remote address and port are taken from the socket just connected, for logging and
        // status.
        remoteAddress = serverSocket.getInetAddress();
        remotePort = serverSocket.getPort();
        if (log.isDebugEnabled()) {
            log.debug(getName() + ": SSL successed");
        }
        return true;
    }

    @Override
    public void initSettings() throws ConfigException {
        super.initSettings();

        defaultPort = 80;

        // Handlers built without a section read their settings from "http_proxy".
        if (configSection == null) {
            configSection = "http_proxy";
        }

        setAllowSSL(getBoolean("allowSSL", isAllowSSL()));
        setCascadeSSL(getBoolean("isCascadeSSL", isCascadeSSL()));
        sslTunnelled = false;

        if (proxyAuthRequiredResponse == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(HttpConstants.HTTP_VERSION);
            sb.append(" 407 Unauthorized");
            sb.append("\r\n");
            sb.append("Server: ").append(productName).append("\r\n");
            sb.append("Proxy-Authenticate: Basic realm=\"");
            sb.append(productName);
            sb.append(" Authorization\"");
            sb.append("\r\n");
            sb.append("Cache-control: no-cache");
            sb.append("\r\n");
            sb.append("\r\n");
            proxyAuthRequiredResponse = sb.toString();
        }
        // Sets the HTTP version shared by all responses and requests from the "httpVersion"
        // setting, "1.0" when absent.
        HttpConstants.setDefaultHttpVersion(getString("httpVersion", "1.0"));
    }

    protected void handleClientRequest(HttpConstants request) throws IOException {
        receiveAllBytes(request.toBytes());
    }

    @Override
    public void processReceived() throws ChannelException {
        // Nothing buffered from the client means nothing to do; the base processing is skipped
        // too.
        if (inputLength <= 0) {
            return;
        }
        super.processReceived();
        try {
            // In tunnel mode every client byte goes straight to the server and the buffer is
            // marked consumed.
            if (sslTunnelled) {
                receiveBytes(inputBuffer, inputLength);
                if (LogConfig.isConfigured() && log.isDebugEnabled()) {
                    log.debug("Work as ssl ,and send client inf to server");
                    log.debug(ByteDump.dump(inputBuffer, inputLength));
                }
                inputLength = 0;

                return;
            }

            if (request == null) {
                request = new HttpRequest();
            }

            // A parse state of 2 or more means the headers of an earlier request are done; bytes
            // not starting with "GET" are taken as its body and forwarded, while a "GET" starts a
            // new request.
            if (request.getParseState() >= 2) {
                String strBegin = new String(inputBuffer, 0, inputLength);
                if (!strBegin.startsWith("GET")) {
                    // download file,and post file!
                    receiveBytesRange(inputBuffer, 0, inputLength);
                    request.appendBody(inputBuffer, 0, inputLength); // Append the data from
                    // each client into one buffer.
                    inputLength = 0;

                    // A finished body resets the state to 0 so the next bytes are parsed as a
                    // fresh request.
                    if (request.isComplete(log)) {
                        request.setParseState(0);
                    }

                    return;
                } else {
                    System.out.println("*******************");
                    System.out.println(strBegin);
                    request.setParseState(0);
                    System.out.println("------------------");
                }
            }

            //
            // handle http get,post .......
            //
            request.parse(inputBuffer, inputLength); //HttpParser append the data from each client request into one buffer.
            inputLength = 0;
            // States 0 and 1 mean the headers are still incomplete, so the handler waits for more
            // data.
            if (request.getParseState() <= 1) {
                return;
            }

            request.getHost();
            /* Authorize */
            if (needAuth) {
                if (!checkProxyAuth(request)) {
                    onShutdown();
                    return;
                }
            }

            // Handle to connect SSL tunnel ,and Cascade
            if (request.getMethod().toUpperCase().equals("CONNECT")) {
                if (!establishSslTunnel()) {
                    onShutdown();
                }
                return;
            }
            /* Use the default port when the request line has none */
            if (request.getPort() <= 0) {
                request.setPort(defaultPort);
            }
            String val;
            // Persist Connection.
            val = request.getHeader("Proxy-Connection");
            // A client "Proxy-Connection: Keep-Alive" becomes "Connection: keep-alive" for the
            // server; anything else asks the server to close.
            if ((val != null) && val.equalsIgnoreCase("Keep-Alive")) {
                request.setHeader("Connection", "keep-alive");
                request.removeHeader("Proxy-Connection");
            } else {
                request.setHeader("Connection", "close");
            }

            // DeCompress client request;
            if (getBoolean("disableCompression", true)) {
                request.removeHeader("Accept-Encoding");
                request.setHeader("Connection", "close");
            }
            request.setVersion(HttpConstants.HTTP_VERSION); //Replace the http version;
            request.setHeader("Pragma", "no-cache");
            request.removeHeader("If-Modified-Since");

            /* new proxy server(next level or socks chain) */
            String connectHost = request.getHost();
            int connectPort = request.getPort();
            // When cascading, the upstream endpoint replaces the target; a null entry leaves the
            // target, and an exception from an empty pool ends in the generic handler below, which
            // shuts down.
            if (isCascade()) {
                HostEntry he = resolveUpstreamEndpoint();
                if (he != null) {
                    connectHost = he.getHostName(); //reconnect proxy host name !
                    connectPort = he.getPort(); //reconnect proxy host port !
                    if (log.isDebugEnabled()) {
                        log.debug(getName() + ": Conneting cascaded proxy:" + connectHost + "/" + connectPort);
                    }
                }
                if (isUseSocksProxy()) {
                    serverName = "HTTP PROXY(cascaded proxy over SOCKS)";
                }
                serverName = "HTTP PROXY(cascaded proxy)";
            } else {
                serverName = "HTTP PROXY";
            }
            //local proxy

            if (isHandledLocally()) {
                return;
            }

            /* Connect server */
            if (!isConnectSkipped()) {
                try {
                    if (isCascade()) {
                        connectWithRetry(connectHost, connectPort);
                    } else {
                        // A server connection is reused only when the setting, the global reuse
                        // rule and an existing connection to the same host and port all agree.
                        if ((getBoolean("reuseServerConnection", true)) && HttpConstants.isConnectionReuseAllowed()
                                && isConnectedTo(connectHost, connectPort)) {
                            // reuse the existing server connection
                        } else {
                            connectTo(connectHost, connectPort);
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(getName() + ": Conneted host:" + remoteAddress + "/" + remotePort);
                    }
                } catch (IOException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug(getName() + ": ", ex);
                    }
                    // The client gets a 520 page naming the host, then a ChannelException carrying
                    // host and port is raised.
                    sendErrorResponse(520, connectHost);
                    throw new ChannelException(ex.toString() + " host/port:" + connectHost + "/" + connectPort);
                }
            }

            // The cascade flag is handed to the request before it is serialized and written to the
            // server.
            request.setCascadeMode(cascade);
            /* send server */
            handleClientRequest(request);
            inputLength = 0;

            // An incomplete request keeps its parse state, so the rest of its body arrives through
            // the continuation branch above.
            if (request.isComplete(log)) {
                request.setParseState(0);
            }

        } catch (ConnectException cex) {
            if (log.isDebugEnabled()) {
                log.debug(getName() + ": ", cex);
            }
            onShutdown();
            return;
        } catch (Exception ex) {
            // Connect and socket errors are recognised by their text and close quietly; any other
            // failure is logged as a warning first.
            if ((ex.toString().indexOf("java.net.ConnectException") < 0)
                    && (ex.toString().indexOf("java.net.SocketException") < 0)) {
                log.warn(getName() + ": " + ex, ex);
                if (log.isDebugEnabled()) {
                    log.debug(getName() + ": ", ex);
                }
            }
            onShutdown();
            return;
        } finally {
            // Clearing the length here as well means consumed bytes are never processed twice,
            // even after an exception.
            inputLength = 0;
        }
    }

    protected void sendResponse(HttpConstants response) throws IOException {
        sendAllBytes(response.toBytes());
    }

    @Override
    public void sendBuffered() throws ChannelException {
        try {
            // Without a client output stream or buffered server data there is nothing to send.
            if (clientOutput == null) {
                return;
            }

            if (outputLength <= 0) {
                return;
            }

            // In tunnel mode server bytes go to the client unchanged.
            if (sslTunnelled) {
                sendBytes(outputBuffer, outputLength);
                //server response data !
                if (LogConfig.isConfigured() && log.isDebugEnabled()) {
                    log.debug("Work as ssl ,and send server inf to client");
                    log.debug(ByteDump.dump(outputBuffer, outputLength));
                }
                outputLength = 0;
                return;
            }

            if (response == null) {
                response = new HttpResponse();
            }

            // Once the header has been sent, later bytes are body data and pass through unparsed.
            if (response.getParseState() >= 2) {
                sendBytes(outputBuffer, outputLength);
                outputLength = 0;
                return;
            }

            try {
                response.parse(outputBuffer, outputLength);
                outputLength = 0;
            } catch (RtspParseException e) {
                if (log.isDebugEnabled()) {
                    log.debug(getName() + ": ", e);
                }
                response.setStatusCode(200);
                response.setVersion(HttpConstants.HTTP_VERSION);
                response.completeHeader();
            }

            // A header still in progress is held until more server data arrives.
            if (response.getParseState() <= 1) {
                return;
            }

            /* filter response for some requirements */
            responseFilter.filterResponse(response);
            response.setVersion(HttpConstants.HTTP_VERSION);

            /* Keep Alive or colse? */
            String val = response.getHeader("Connection");
            // Anything other than an explicit "Keep-Alive", including no header, tells the client
            // the connection will close.
            if ((val == null) || !val.equalsIgnoreCase("Keep-Alive")) {
                response.setHeader("Connection", "close");
            }

            /* send client */
            sendResponse(response);
            outputLength = 0;

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(getName() + ": ", ex);
            }
            outputLength = 0;

            // Any failure while relaying the response clears the buffer and shuts the connection
            // down.
            onShutdown();
            return;
        } finally {
            outputLength = 0;
        }
    }

    public HostEntry selectEndpoint(HostList hl, int mode) {
        // A null or empty list yields null, so callers must handle having no endpoint.
        if (hl == null) {
            return null;
        }

        HostEntry he = null;
        if (hl.size() == 0) {
            return null;
        }

        int skips = 0;
        int size = hl.size();
        // Random mode first advances the list a random 0 to size-1 steps; for size 4 and a random
        // value of 0.6 that is 2 steps before the pick.
        if (mode == HttpProxyHandler.SELECT_RANDOM) {
            /* Random */
            skips = (int) (Math.random() * size);
        }
        /* sequential */
        while (skips > 0) {
            hl.nextHost();
            skips--;
        }
        // Up to size further calls are made and the first non-null host is returned, so null comes
        // back only when every call returns null.
        for (int i = 0; i < size; i++) {
            he = hl.nextHost();
            if (he != null) {
                break;
            }
        }
        return he;
    }

    public HostEntry nextLoadBalanceEndpoint() {
        // Picks from the load-balance list in loadBalanceMode; resolveUpstreamEndpoint uses this
        // when load balancing is on.
        return selectEndpoint(loadBalanceServers, loadBalanceMode);
    }

    public HostEntry nextPairServerEndpoint() {
        return selectEndpoint(pairServers, pairServerMode);
    }

    public void setAllowSSL(boolean val) {
        allowSSL = val;
    }

    public void setCascadeSSL(boolean on) {
        cascadeSSL = on;
    }

    public void setEnabled(boolean enabled) {
        this.enabled2 = enabled;
    }

    public void setUseLoadBalance(boolean value) {
        this.useLoadBalance = value;
    }

    public void setLoadBalanceMode(int mode) {
        // Values outside 0 and 1 are ignored and the previous mode is kept.
        if (mode < 0 || mode > 1) {
            return;
        }
        loadBalanceMode = mode;
    }

    public void setPairServerMode(int mode) {
        // Same range check as setLoadBalanceMode, applied to the pair-server mode.
        if (mode < 0 || mode > 1) {
            return;
        }
        this.pairServerMode = mode;
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
    }
}
