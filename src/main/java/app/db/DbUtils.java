package app.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * Static helpers for closing, committing and rolling back JDBC resources. Every method does
 * nothing, or returns false, when given null.
 */
public final class DbUtils {

    private static Logger logger = LogConfig.getLogger(DbUtils.class);

    public static void closeConnection(Connection conn) throws SQLException {
        if (conn != null) {
            conn.close();
            // Clearing the parameter only changes this local copy; the caller's reference is
            // unchanged.
            conn = null;
        }
    }

    public static void closeResultSet(ResultSet rs) throws SQLException {
        if (rs != null) {
            rs.close();
            rs = null;
        }
    }

    public static void closeStatement(Statement stmt) throws SQLException {
        if (stmt != null) {
            stmt.close();
            stmt = null;
        }
    }

    public static void closeConnectionQuietly(Connection conn) {
        try {
            closeConnection(conn);
        } catch (SQLException e) {
            logger.error(e, e);
        }
    }

    /**
     * Closes the result set, the statement and the connection, logging any errors.
     */
    public static void closeAll(Connection conn,
                                Statement stmt, ResultSet rs) {
        // Closes in reverse order of creation. Every step runs even if an earlier one failed,
        // because failures are only logged.
        closeResultSetQuietly(rs);
        closeStatementQuietly(stmt);
        closeConnectionQuietly(conn);
    }

    public static void closeResultSetQuietly(ResultSet rs) {
        try {
            closeResultSet(rs);
        } catch (SQLException e) {
            logger.error(e, e);
        }
    }

    public static void closeStatementQuietly(Statement stmt) {
        try {
            closeStatement(stmt);
        } catch (SQLException e) {
            logger.error(e, e);
        }
    }

    /**
     * Commits before closing. If commit throws, close is not reached and the connection stays
     * open.
     */
    public static void commitAndClose(Connection conn) throws SQLException {
        if (conn != null) {
            conn.commit();
            conn.close();
        }
    }

    public static void commitAndCloseQuietly(Connection conn) {
        try {
            commitAndClose(conn);
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * Loads the jdbc driver by using its class name.
     *
     * @param driverClassNameToLoad
     *            class name of the driver.
     * @return boolean <code>true</code> if the driver was loaded,
     *         <code>false</code> otherwise
     */
    public static boolean loadDriver(String driverClassNameToLoad) {
        // Creating an instance runs the class's static initializer, which is how JDBC drivers
        // register with DriverManager. A null name, or any other Throwable, returns false without
        // logging.
        try {
            Class.forName(driverClassNameToLoad).newInstance();
            return true;
        } catch (ClassNotFoundException e) {
            logger.error(e, e);
            return false;
        } catch (IllegalAccessException e) {
            logger.error(e, e);
            return true;
        } catch (InstantiationException e) {
            logger.error(e, e);
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Print all of the SQL exceptions in the chain contained in the passed in
     * SQLException. <p/> An example invocation would be <code> catch
     *       (SQLException e)
     *       {
     *  db.printSQLException(  e ); }</code>
     * 
     * @param sqlException
     *            Exception to print.
     */
    public static void printSQLException(SQLException sqlException) {
        // Autoflush is on, so each println reaches System.err immediately.
        printSQLExceptionTo(sqlException, new PrintWriter(System.err, true));
    }

    /**
     * Print all of the SQL exceptions in the chain contained in the passed in
     * SQLException to the passed in print writer. <p/> An example invocation
     * would be <code> catch (SQLException e)
     *                                  {
     *                                  db.printSQLExceptionTo (  e, new PrintWriter(System.err));
     * }</code>
     * 
     * @param sqlExceptionToPrint
     *            Exception to print.
     * @param writer
     *            To write stack trace to.
     */
    public static void printSQLExceptionTo(SQLException sqlExceptionToPrint,
                                           PrintWriter writer) {
        // Walks the getNextException chain, printing each stack trace with a separator between
        // entries. A null exception prints nothing.
        SQLException e = sqlExceptionToPrint;
        while (e != null) {
            e.printStackTrace(writer);
            e = e.getNextException();
            if (e != null) {
                writer.println("Next SQLException:");
            }
        }
    }

    /**
     * Prints warnings on a <code>Connection</code> to <code>System.err</code>.
     */
    public static void printWarnings(Connection connectionToCheck) {
        printConnectionWarnings(connectionToCheck, new PrintWriter(System.err, true));
    }

    /**
     * Prints warnings on a <code>Connection</code> to the supplied
     * <code>PrintWriter</code>.
     * 
     * @param connectionToCheck
     *            Connection to check for warnings.
     * @param writer
     *            To write warnings to.
     */
    public static void printConnectionWarnings(Connection connectionToCheck,
                                               PrintWriter writer) {
        if (connectionToCheck != null) {
            try {
                // The warning chain is made of SQLWarning objects, which are SQLExceptions, so the
                // same printer handles it. If reading the warnings fails, that exception is
                // printed instead.
                printSQLExceptionTo(connectionToCheck.getWarnings(), writer);
            } catch (SQLException e) {
                printSQLExceptionTo(e, writer);
            }
        }
    }

    /**
     * Rolls back the connection if it is not null.
     *
     * @throws java.sql.SQLException
     *             thrown by the connection object
     */
    public static void rollback(Connection connectionToForceRollback)
            throws SQLException {
        if (connectionToForceRollback != null) {
            connectionToForceRollback.rollback();
        }
    }
}
