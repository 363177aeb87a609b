package app.hibernate;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.connection.DriverManagerConnectionProvider;

/**
 * Opens and closes the database connections one at a time: with shutdown=true
 * the last connection's close shuts the HSQLDB database down, and a connection
 * opened by another thread meanwhile got the half-closed database.
 */
public class SerialConnectionProvider extends DriverManagerConnectionProvider
{
	/**
	 * Static, so every provider instance shares the one lock and opens and closes stay serial
	 * across all of them.
	 */
	private static final Object lock = new Object();

	@Override
	public Connection getConnection() throws SQLException
	{
		synchronized (lock)
		{
			return super.getConnection();
		}
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException
	{
		// Same lock as getConnection, so an open waits until a shutdown close has finished.
		synchronized (lock)
		{
			super.closeConnection(conn);
		}
	}
}
