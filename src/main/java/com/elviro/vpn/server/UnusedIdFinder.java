/*
 * Picks integer IDs that are free in a table column. It first reuses the gaps between 1 and the
 * current maximum, lowest first, then adds IDs counting up from just above the maximum.
 */
package com.elviro.vpn.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import app.db.DbUtils;
import app.log.LogConfig;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Finds unused integer IDs in a table column.
 */

public class UnusedIdFinder {
    private static Logger logger = LogConfig.getLogger(UnusedIdFinder.class);

    /**
     * Reuses the IDs that don't exist in the db, then continues above the maximum.
     */
    public static final int[] findUnusedIds(Session session, String tablename, String idField,
            int quantity) throws Exception {
        // Runs on the session's JDBC connection; the statements are closed afterwards, but the
        // connection is not.
        return findUnusedIds(session.connection(), tablename, idField, quantity);
    }

    public static final int[] findUnusedIds(Connection conn, String tablename, String idField,
            int quantity) throws Exception {
        int[] ids_ = null;

        Statement stmt = null, stmt2 = null, stmt3 = null;

        try {

            ids_ = new int[quantity];

            stmt = conn.createStatement();
            stmt2 = conn.createStatement();

            stmt3 = conn.createStatement();

            // Three queries run on separate statements: all IDs in ascending order, their count,
            // and their maximum; the count sizes the array that holds the IDs.
            ResultSet rs = stmt.executeQuery("select " + idField + " from " + tablename
                    + " order by " + idField);

            ResultSet rs2 = stmt2.executeQuery("select count(" + idField + ") as c1 from "
                    + tablename);
            rs2.next();

            ResultSet rs3 = stmt3.executeQuery("select Max(" + idField + ") as c1 from "
                    + tablename);
            rs3.next();

            int realSize_ = rs2.getInt("c1");
            // On an empty table MAX returns SQL NULL, which getInt reads as 0, so the gap loop
            // runs no times and every ID comes from the top-up.
            int maxId_ = rs3.getInt("c1");

            int allIds_[] = new int[realSize_];

            int idIndex_ = 0;
            while (rs.next()) {
                allIds_[idIndex_++] = rs.getInt(idField);
            }

            // collect the gaps below the current maximum
            int maxIndex = -1;
            int index = 0;
            // The scan walks candidates 1 to max−1 alongside the sorted IDs; a match advances the
            // pointer, and a miss is a gap. Example: IDs {1,2,5} with quantity 3 give gaps 3 and
            // 4.
            for (int i = 1; i < maxId_; i++) {

                if (allIds_[index] == i) {
                    index++;
                    continue;
                }

                // Stops recording gaps once quantity of them have been found, but the loop still
                // runs to the maximum.
                if (maxIndex < quantity - 1) {
                    maxIndex = maxIndex + 1;
                    ids_[maxIndex] = i;
                }
            }

            // fill the rest with ids above the maximum
            if (maxIndex <= quantity - 1) {
                int offset = 0;

                // Fills each slot not taken by a gap with max+1, max+2, and so on; continuing the
                // example, the third slot becomes 6, giving {3,4,6}.
                for (int i = maxIndex + 1; i < quantity; i++) {
                    offset++;
                    ids_[i] = maxId_ + offset;
                }
            }

        } catch (SQLException e) {
            logger.error(e, e);
            throw e;
        } finally {
            DbUtils.closeStatementQuietly(stmt);
            DbUtils.closeStatementQuietly(stmt2);
            DbUtils.closeStatementQuietly(stmt3);
        }

        return ids_;
    }
}
