/*
 * Serves one TCP connection on its own thread. It reads a two-byte length prefix and then exactly
 * that many message bytes, and parses them into a Message2. MessageCodec builds the response,
 * which is written back behind a fresh two-byte length prefix. Only one request is read per
 * connection, and the socket is closed afterwards whether or not handling succeeded.
 */
package app.dns;

import app.net.Tracer;
import app.net.ServerConfig;
import app.protocol.Message2;
import app.protocol.MessageUtil;
import app.protocol.MessageCodec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 每个TcpHandler仅仅处理来自一个TCP请求的服务请求
 *
 */
public class TcpHandler extends Thread {
    private Socket socket;
    private static Tracer logger = new Tracer();
    private final ServerConfig config;

    public TcpHandler(Socket socket, ServerConfig config) {
    	logger.traceEnterArgs(new Object[] {socket, config});
        this.socket = socket;
        this.config = config;
    }

    public void run() {
    	logger.traceEnter();
        InputStream input = null;
        OutputStream output = null;

        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
            DataInputStream dataInput = new DataInputStream(input);

            //two-octet length prefix
            byte[] octets = new byte[2];
            // readFully blocks until both bytes arrive and throws EOFException if the peer closes
            // first; that exception is only traced by the catch below.
            dataInput.readFully(octets, 0, 2);
            byte[] buffer = new byte[MessageUtil.toLength(octets[0], octets[1])];
            dataInput.readFully(buffer);

            //parse the byte stream into Message object
            Message2 message = new Message2(buffer);

            MessageCodec codec = new MessageCodec(message,false);

            byte[] response = codec.buildResponse(message, config,new StringBuffer());

            if (response != null) {
                int length = response.length;
                octets[0] = MessageUtil.lengthByte(length, 2);
                octets[1] = MessageUtil.lengthByte(length, 1);
                output.write(MessageUtil.concat(octets, response));
            }

            input.close();
            output.close();

            socket.close();
        } catch (Throwable e) {
            logger.traceThrow(e);
        } finally {
            // Closing an already closed Socket has no effect, so repeating the close after the
            // normal path is harmless.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.traceThrow(e);
                }
            }
        }
    }
}
