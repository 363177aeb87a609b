/*
 * Fetches the current time from an NTP server over UDP and compares two times against an allowed
 * difference. queryServerTime sends a request stamped with the local time and waits up to 20
 * seconds for a reply. It returns the server's transmit time in milliseconds, or 0 on any failure.
 * isWithinTolerance treats that 0 as "no server time" and lets the check pass.
 */
package ntp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class NtpClient
{
	static void initialize()
	{
	}

	private static Logger logger = LogConfig.getLogger(NtpClient.class);

	public static boolean isWithinTolerance(long clientDateTime, long serverDateTime, long diffAllowedMS)
	{
		// 0 is the failure value returned by queryServerTime, so an unreachable server never fails
		// the check.
		if (serverDateTime == 0)/*server date not available, continue*/ { return true; }
		// For example, client 1000, server 3500 and an allowance of 2000 give a difference of
		// 2500, which is over 2000, so the result is false. A difference exactly equal to the
		// allowance passes.
		if (Math.abs(serverDateTime - clientDateTime) > diffAllowedMS)
		{
			return false;
		}
		return true;
	}

	/**
	  * @param  serverAddress   NTP server name  
	  * @return  server time, or 0 if the query failed
	  */
	public static long queryServerTime(String serverAddress)
	{
		long longReturnTime = 0;
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket();
			// Without the timeout, receive could block forever. With it, a timeout throws, is
			// caught below and becomes 0.
			socket.setSoTimeout( 20000 );
			InetAddress serverAddr = InetAddress.getByName( serverAddress );
			NtpPacket packet = new NtpPacket();
			byte[] buf = packet.toByteArray();
			DatagramPacket dp = new DatagramPacket( buf, buf.length, serverAddr, 123 );

			// seconds since 1900-01-01 (NTP epoch)
			double localCurrentTime = System.currentTimeMillis()/1000.0 + 2208988800.0;
			// Offset 40 is the transmit-timestamp field of the NTP header.
			NtpPacket.writeTimestamp( dp.getData(), 40, localCurrentTime);
			socket.send( dp );

			// The same buffer is reused, so the reply overwrites the request bytes, and a reply
			// longer than the buffer is cut off.
			dp = new DatagramPacket( buf, buf.length );
			socket.receive( dp );
			packet = new NtpPacket( dp.getData() );
			longReturnTime = NtpPacket.toMillis( packet.transmitTimestamp);
		}
		catch (Throwable e)
		{
			// Any failure, whether name lookup, timeout or parsing, comes back as 0 instead of an
			// exception.
			longReturnTime = 0;
		}
		finally
		{
			// The socket is closed whether the query succeeded or failed.
			if (socket != null)
			{
				socket.close();
			}
		}

		return longReturnTime;
	}
}
