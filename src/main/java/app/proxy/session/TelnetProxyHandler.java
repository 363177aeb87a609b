/*
 * Lets a telnet user type the address of a server and then relays the session to it. setupClient
 * sends a negotiation sequence and a prompt. Until a server stream exists, processReceived hands
 * input to consumeLine, which feeds each character to handleInputChar; that method echoes the
 * character and builds remoteHost. A line end parses an optional :port and connects, and if that
 * fails it prints the error and prompts again. Once connected, client bytes go to the server, and
 * sendBuffered returns server bytes to the client unchanged.
 */
package app.proxy.session;

import app.config.ConfigException;

import ixsano.ChannelException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import app.admin.util.ProxyUtil;

public class TelnetProxyHandler extends RemoteRelayHandler {

    // Telnet commands and options
    public static final int TELNET_DO = 253;
    /**
     * Standard Telnet command and option codes.
     */
    public static final int TELNET_DONT = 254;
    public static final int OPTION_ECHO = 1;
    public static final int TELNET_IAC = 255;
    public static final int TERMINAL_TYPE_IS = 0;
    public static final int TELNET_SB = 250;
    public static final int TELNET_SE = 240;
    public static final int TERMINAL_TYPE_SEND = 1;
    public static final int OPTION_SUPPRESS_GO_AHEAD = 3;
    public static final int OPTION_TERMINAL_TYPE = 24;
    public static final int TELNET_WILL = 251;
    public static final int TELNET_WONT = 252;

    boolean echoEnabled = false;
    boolean suppressGoAhead = false;
    boolean terminalTypeSent = false;
    boolean binaryMode = false;
    protected boolean sessionActive;
    private String userMessage = "";
    protected String loginPrompt;

    // constructor
    public TelnetProxyHandler() {
        sessionActive = false;
        loginPrompt = "";
    }

    private boolean isControlSequence(byte[] stringToCheck, int length) {
        if (length > 0)
            if (stringToCheck[0] == 0x1B || stringToCheck[0] == (byte) TELNET_IAC) {
                return true;
            }
        return false;
    }

    private void consumeLine() throws IOException {

        if (isControlSequence(inputBuffer, inputLength)) {
            inputLength = 0;
            return;
        }
        String temp = new String(inputBuffer, 0, inputLength);

        StringCharacterIterator iterator = new StringCharacterIterator(temp);
        char currentChar = iterator.first();
        int scannedFrom = 0;
        // Characters are passed on one at a time until handleInputChar reports a connection at a
        // line end. inputLength counts down as characters are used.
        while (currentChar != CharacterIterator.DONE) {
            if (handleInputChar(currentChar)) {
                inputLength--;
                currentChar = iterator.next();
                // A CR LF pair counts as one line end, so the second character of the pair is used
                // up as well.
                if (currentChar == '\r' || currentChar == '\n') {
                    inputLength--;
                }
                break;
            } else {
                inputLength--;
                currentChar = iterator.next();
                scannedFrom++;
            }
        }
        if (inputLength > 0)
            System.arraycopy(inputBuffer, scannedFrom, inputBuffer, 0, inputLength);
    }

    private void sendTelnetNegotiation() {
        // Sends IAC, WILL and an option byte. A send failure is only logged, and only when debug
        // is on, so setup still goes on to the prompt.
        byte[] telnetServerProxy = {(byte) TELNET_IAC, (byte) TELNET_WILL, (byte) -124};
        try {
            //Send out data.
            sendAllBytes(telnetServerProxy);
        } catch (java.lang.Exception e) {
            if(log.isDebugEnabled()) log.error(e, e);
        }
    }

    @Override
    public void processReceived() throws ChannelException {
        super.processReceived();
        try {
            if (serverOutput == null) {
                // not connected yet: the input is the host line typed by the user
                consumeLine();
                return;
            }
            if (inputLength <= 0) return;
            receiveBytes(inputBuffer, inputLength);
        } catch (IOException e) {
            log.error(serverName + ": " + e.getMessage());
            onShutdown();
        } finally {
            // Runs on every path, so no input is kept between calls, whether it was forwarded,
            // used as host text or caused an error.
            inputLength = 0;
        }
    }

    @Override
    public void initSettings() throws ConfigException {
        remoteHostPort = 23;
        super.initSettings();
        userMessage = getString("userMessage", userMessage);
        // A missing host becomes empty so that typed characters can be appended to it.
        if (remoteHost == null) remoteHost = "";
    }

    @Override
    public void sendBuffered() throws ChannelException {
        if (clientOutput == null) return;
        if (outputLength <= 0) return;
        super.sendBuffered();
        try {
            sendBytes(outputBuffer, outputLength);
        } catch (IOException e) {
            log.error(serverName + ": " + e.getMessage(), e);
            onShutdown();
        }  finally {
            outputLength = 0;
        }
    }

    @Override
    protected void setupClient() throws IOException {
        synchronized (owner) {
            super.setupClient();
            // negotiate basic options
            sendTelnetNegotiation();
            // send welcome prompt
            sendPrompt();
        }
    }

    // -------------- Command line parsing methods -----------------------

    private boolean handleInputChar(char inputChar) throws IOException {

        String toSend = "" + inputChar;

        // End of a line handler
        if (inputChar == '\n' || inputChar == '\r') {
            try {
                // remove the port number first
                String tmpHost = ProxyUtil.substringBeforeChar(remoteHost, ':');
                // if the port number is specified, get it
                if (tmpHost.length() != remoteHost.length()) {
                String portNumber = remoteHost.substring(tmpHost.length() + 1, remoteHost.length());
                portNumber.trim();
                remoteHost = tmpHost;
                remoteHostPort = Integer.parseInt(portNumber);
                // A zero or negative port, like a non-numeric one, ends in the catch below, which
                // reports the error and prompts again.
                if (remoteHostPort <= 0) throw new IOException("Incorrect Port number");
                }
                remoteHost.trim();
                // tell client (telnet console) that we are trying
                // to connect to the sever

                writeString("\r\nConnecting to host " + remoteHost + ":" + remoteHostPort + ". Please wait...  ");
                try {
                    // connect to that server
                    connectTo(remoteHost, remoteHostPort);
                } catch (UnknownHostException e) {
                    log.error(serverName + ": Unknown host : " + remoteHost);
                    onShutdown();
                    return false;
                } catch (IOException e) {
                    log.error(serverName + ": Socket Connection failure: " + e.getMessage(), e);
                    onShutdown();
                    // Other connection errors are rethrown inside the outer try, so after the
                    // shutdown they also reach the catch that prints "not Connected" and the
                    // prompt.
                    throw new IOException(e.toString());
                }

                // connect input/output streams for server and client
                return true;

            } catch (Exception e) {
                try {
                    if (serverSocket != null) serverSocket.close();
                } catch (IOException ioe) {
                }
                serverSocket = null;
                writeString("  not Connected\r\n");
                writeString(e.toString()+"\r\n");
                sendPrompt();
            }
        }
        // Input character is not an end of line
        else {
        // send user input character to client
            if (inputChar == (char) 8) {// Backspace
                // Backspace drops the last host character and echoes "\b \b" to erase it on
                // screen. When nothing is left it echoes " \b", so the cursor does not move.
                if (remoteHost.length() > 0) {
                    remoteHost = remoteHost.substring(0, remoteHost.length() - 1);
                    toSend = "\b \b";
                } else {
                    toSend = " \b";
                }
            } else if (inputChar == (char) 32) {// Space
                // A space is never added to the host, and its echo is undone at once.
                toSend = " \b";
            } else {
                remoteHost = remoteHost + inputChar;
            }
            writeString(toSend);
        }
        return false;
    }

    private void sendPrompt() throws IOException {
        // The current remoteHost follows the prompt, so a saved host shows as the default that a
        // bare Enter connects to.
        writeString("\r\n" + serverName + "\r\n" + userMessage + "\r\n" + "Remote host to connect :" + ((remoteHost == null) ? "" : remoteHost));
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        setValue("remoteHost", remoteHost);
        setValue("userMessage", userMessage);
    }

}
