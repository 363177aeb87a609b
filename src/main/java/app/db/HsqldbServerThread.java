/*
 * Starts an HSQLDB server for the database vpndb on a separate thread.
 */
package app.db;

import org.hsqldb.Server;

public class HsqldbServerThread extends Thread {

    @Override
    public void run() {
        Server.main(new String[]{"-database.0", "vpndb", "-dbname.0", "vpndb"});

    }
}
