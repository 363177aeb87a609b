/*
 * Relays a POP3 session to a server that the client names in its USER command. The proxy sends its
 * own greeting. processReceived then intercepts the USER line, and handleUserCommand splits it at
 * the delimiter character into a user part and a host, then connects to that host. sendBuffered
 * shares the awaitingOkResponse flag with that method: it swallows the server's first +OK and
 * answers it with the stored user part. After that, bytes are relayed unchanged in both
 * directions.
 */
package app.proxy.session;

import app.config.ConfigException;

import ixsano.ChannelException;

import java.io.IOException;
import java.util.Hashtable;

import app.admin.util.ProxyUtil;

public class Pop3ProxyHandler extends RemoteRelayHandler {

    private char delimiterChar;
    /**
     * True from the connect started by a USER line until sendBuffered inspects the first server
     * output.
     */
    private boolean awaitingOkResponse;
    private String userName;

    public Pop3ProxyHandler() {
        delimiterChar = '@';
        awaitingOkResponse = false;
        userName = "";
    }

    @Override
    public void initSettings() throws ConfigException {
        remoteHostPort = 110;
        super.initSettings();

        String delimiterString = getString("DelimiterCharacter", "" + delimiterChar);
        // Only the first character of the text is kept, and the table update does the same with
        // the key "Delimiter".
        delimiterChar = delimiterString.charAt(0);
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        setValue("DelimiterCharacter", "" + delimiterChar);
    }

    @Override
    public void updateFromTable(Hashtable table) {
        super.updateFromTable(table);

        String delimiterString = getString(table, "Delimiter", "" + delimiterChar);
        delimiterChar = delimiterString.charAt(0);

    }

    @Override
    protected void setupClient() throws IOException {
        synchronized (owner) {
            super.setupClient();
            // The greeting comes from the proxy because no server is chosen until the client sends
            // USER.
            sendGreeting();
        }
    }

    private void sendGreeting() throws IOException {
        String msg = "+OK " + productName + " POP3 service" + "\r\n";
        writeString(msg);
    }

    @Override
    public void processReceived() throws ChannelException {
        if (inputLength <= 0) return;
        super.processReceived();
        // The first four bytes decide the branch. A USER line is never forwarded; it is consumed
        // here and leads to a new connection.
        String message = new String(inputBuffer, 0, 4);
        if ("USER".equals(message)) {
            handleUserCommand();
            inputLength = 0;
            return;
        }
        try {
            // A command sent before any server is connected gets an -ERR reply, and the input is
            // dropped.
            if (serverSocket == null) {
                writeString("-ERR Host is not specified\r\n");
                inputLength = 0;
                return;
            }
            receiveBytes(inputBuffer, inputLength);
            inputLength = 0;
        } catch (IOException e) {
            log.error(serverName + ": " + e.getMessage());
            onShutdown();
        }
    }

    @Override
    public void sendBuffered() throws ChannelException {
        if (clientOutput == null) return;
        if (outputLength <= 0) return;
        super.sendBuffered();
        try {
            if (awaitingOkResponse) {
                awaitingOkResponse = false;
                // The flag is cleared before the check, so later replies pass through even when
                // this one is not +OK.
                String sString = new String(outputBuffer, 0, 3);
                if ("+OK".equals(sString)) {
                    // The server's +OK is not relayed because the client already has the proxy's
                    // greeting. Instead the server receives the USER line without its host part.
                    sendStringToServer(userName + "\r\n");
                    outputLength = 0;
                    return;
                }
            }
            sendBytes(outputBuffer, outputLength);
            outputLength = 0;
        } catch (IOException e) {
            log.error(serverName + ": " + e.getMessage());
            onShutdown();
        }
    }

    private void handleUserCommand() {
        closeServerStreams();
        String sString = new String(inputBuffer, 0, inputLength);
        sString = ProxyUtil.truncateAtAnyChar(sString, "\r\n");
        int atPos = sString.indexOf(delimiterChar);
        if (atPos != -1) {
            remoteHost = sString.substring(atPos + 1, sString.length());
            userName = sString.substring(0, atPos);
        } else {
            userName = sString;
            remoteHost = noProxyHost;
            remoteHostPort = noProxyPort;
        }
        try {
            // An empty host or port 0 falls to the outer catch, which logs the error and shuts the
            // session down.
            if (remoteHost == null || remoteHost.equals("") || remoteHostPort == 0) {
                throw new ChannelException("Do not know remote host and port number");
            }
            awaitingOkResponse = true;
            try {
                connectTo(remoteHost, remoteHostPort);
            } catch (IOException e) {
                awaitingOkResponse = false;
                log.error(serverName + ": Socket Connection failure: " + e.getMessage());
                onShutdown();
            }
        } catch (Exception e) {
            log.error(serverName + ": " + e.getMessage());
            onShutdown();
        }
    }

}
