/*
 * Keeps tabular data as Vectors of Object[] rows for subclasses, which supply checkRow and
 * toString. The main list, rows, is addressed by index through addRow, modifyRow, deleteRow,
 * setCell and getCell. keyedRows is kept by upsertKeyedRow, with element 0 of each row acting as
 * its key. clearAll empties rows, extraRows, keyedRows and summaryRows together.
 */
package com.elviro.common;

import java.util.Vector;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public abstract class AbstractData
{
    protected static Logger LOG = LogConfig.getLogger(AbstractData.class);

    /**
     * No method in this class reads or clears the three spare lists, so clearAll leaves them
     * untouched.
     */
    protected Vector spareRowsA = new Vector();
    protected Vector spareRowsB = new Vector();
    protected Vector rows = new Vector();
    protected Vector extraRows = new Vector();
    protected Vector summaryRows = new Vector();
    protected Vector keyedRows = new Vector();
    protected Vector spareRowsC = new Vector();

    /**
     * Appends the caller's array itself, so later writes to that array show up through getCell;
     * the result is always 0.
     */
    public int addRow(Object[] o)
    {
        rows.addElement(o);
        return 0;
    }

    public abstract int checkRow(Object[] o);

    @Override
    public abstract String toString();

    public void clearAll()
    {
        rows.removeAllElements();
        extraRows.removeAllElements();
        keyedRows.removeAllElements();
        summaryRows.removeAllElements();
    }

    public void clearRows()
    {
        rows.removeAllElements();
    }

    public void clearExtraRows()
    {
        extraRows.removeAllElements();
    }

    public void clearKeyedRows()
    {
        keyedRows.removeAllElements();
    }

    public void clearSummaryRows()
    {
        summaryRows.removeAllElements();
    }

    /**
     * Accepts only 0 to size-1; with three rows, index 3 or -1 prints a message, returns -1 and
     * leaves the list unchanged.
     */
    public int modifyRow(int index, Object[] o)
    {
        if (rows.size() >= index + 1 && index >= 0)
        {
            rows.setElementAt(o, index);
            return 0;
        } else
        {
            System.out.println("AbstractData.modRowData error: index is invalided");
            return -1;
        }
    }

    public int setCell(int i, int j, Object o)
    {
        try
        {
            ((Object[]) rows.elementAt(i))[j] = o;
            return 0;
        } catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Unlike setCell, a bad row or column index here throws instead of returning a code.
     */
    public Object getCell(int i, int j)
    {
        return ((Object[]) rows.elementAt(i))[j];
    }

    public int deleteRow(int index)
    {
        if (rows.size() >= index + 1 && index >= 0)
        {
            rows.removeElementAt(index);
            return 0;
        } else
        {
            System.out.println("AbstractData.delRowData error: index is invalided");
            return -1;
        }
    }

    /**
     * Rows are matched on element 0 with equals, and a null key matches a null key. The first
     * match is replaced in place, keeping its position; otherwise the row is appended. Each row, o
     * included, needs at least one element.
     */
    public void upsertKeyedRow(Object[] o)
    {
        int index = 0;
        boolean rowExists = false;
        for (index = 0; index < keyedRows.size(); index++)
        {
            if (o[0] == null ? ((Object[]) keyedRows.elementAt(index))[0] == null : o[0].equals(((Object[]) keyedRows.elementAt(index))[0]))
            {
                rowExists = true;
                break;
            }
        }

        if (!rowExists)
        {
            keyedRows.addElement(o);
        } else
        {
            keyedRows.setElementAt(o, index);
        }
    }
}
