package app.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * Holds one process-wide Statement. getStatement throws IllegalStateException until connect or
 * connectWithCredentials has run.
 */
public class HsqldbManager {

     private static Logger logger = LogConfig.getLogger(HsqldbManager.class);

    public static Statement statement = null;

    public static Statement getStatement() {
        if(statement==null){
            throw new IllegalStateException("Please initialize hsqldb first!");
        }
        return statement;
    }


    /**
     * Connects to the database
     *
     * @param path the path to the database
     * @throws Exception if the connection cannot be obtained
     */
    public static void connect(String path) throws Exception {
        // Uses the HSQLDB default account "sa" with an empty password.
        connectWithCredentials(path, "sa", "");
    }

    /**
     * Connects to the database with supplied credentials
     *
     * @param path     the path to the database
     * @param user     the username
     * @param password the password
     * @throws Exception if the connection cannot be obtained
     */
    public static void connectWithCredentials(String path,
        String user, String password) throws Exception {
        Connection conn;

        try {
            Class.forName("org.hsqldb.jdbcDriver");
        } catch (Exception e) {
            logger.error("failed to load HSQLDB JDBC driver.");

            throw e;
        }

        // A file: URL opens an in-process database stored at the given path.
        conn = DriverManager.getConnection("jdbc:hsqldb:file:" + path, user,
                password);

        // Each statement commits on its own, so no explicit commit is needed.
        conn.setAutoCommit(true);

        statement = conn.createStatement();

    }

    /**
     * close the hsqldb
     */
    public static void shutdown() {
        try {
            // Runs through the shared statement and throws NullPointerException if no connect call
            // has run.
            statement.execute("SHUTDOWN");
        }
        catch (SQLException e) {

            logger.error(e,e);
        }
    }

}
