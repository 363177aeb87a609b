/*
 * Keeps a second copy of the process from running by binding a local server socket on a given
 * port. The first process to bind keeps listening and passes the first line from each loopback
 * client to the registered LineListener. A later process fails to bind and can send its arguments
 * over with forwardArgs. acquire starts the listener thread and waits on a shared status field
 * until the thread reports bind success or failure, and release closes the socket. Setting the
 * disableSI system property skips the check entirely.
 */
package app.instance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

//プロセスの2重起動をソケット通信で防ぐクラス
public class SingleInstance
{
	/**
	 * Written by the server thread and polled by acquire, and 0 means the bind has not finished
	 * yet.
	 */
	private static int status = 0;  //0:start 1:success -1:fail
	private static int port = 0;
	private static ServerSocket serverSocket;
	private static LineListener listener = null;

	/**
	 * Acquire the instance lock by listening on a local server socket.
	 * @param port The port number to listen on.
	 * @return Whether the lock was acquired.
	 */
	public static boolean acquire (final int port)
	{
		String disableProp = System.getProperty("disableSI");
		if (disableProp != null) {
			return true;
		}

		status = 0;
		SingleInstance.port = port;
		new ServerThread().start();
		// Polls every 10 ms and ignores interrupts, so the loop ends only when the thread sets
		// status to 1 or -1.
		do {
			try{
				Thread.sleep(10);
			} catch (InterruptedException ex) {
			}
		} while (status == 0);
		if (status == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static void release ()
	{
		if (SingleInstance.serverSocket != null) {
			try {
				SingleInstance.serverSocket.close();
			} catch (IOException ex) {
			}
		}
	}

	public static void ping () {}

	public static void forwardArgs(String s){
		try {
			final String host = "127.0.0.1";
			// Uses the port stored by the last acquire call, so acquire must run first in this
			// process.
			Socket soc = new Socket(host,port);
			BufferedReader in = new BufferedReader(new InputStreamReader(soc.getInputStream()));
			PrintWriter out = new PrintWriter(soc.getOutputStream(), true);
			BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
			out.println(s);
			stdIn.close();
			out.close();
			in.close();
			soc.close();
		} catch(UnknownHostException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public static LineListener getListener() {
		return listener;
	}

	public static void setListener(LineListener listener) {
		SingleInstance.listener = listener;
	}

	private static class ServerThread extends Thread
	{
		@Override
		public void run ()
		{
			try {
				serverSocket = new ServerSocket(port);
				status = 1;					//ソケット接続に成功
				while (true) {
					try {
						Socket socket = serverSocket.accept();
						String peer = socket.getRemoteSocketAddress().toString();
						if (peer.indexOf("127.0.0.1") < 0) {
							socket.close(); // 許可ホスト以外からのアクセスを拒否。
							continue;
						}
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
						// Only the first line is read, and it is null if the client closes without
						// sending one.
						String inputLine = in.readLine();
						if(listener != null){
							listener.onLine(inputLine);
						}
						out.close();
						in.close();
						socket.close();
					} catch (RuntimeException ex) {
						ex.printStackTrace();
					}
				}
			} catch (IOException ex) {
				status = -1;		//ソケット接続に失敗。既にプロセスがあるかも知れない。
				System.err.println("There is another instance is running.Please check.The instance port is :" + port);
			}
		}
	}
}
