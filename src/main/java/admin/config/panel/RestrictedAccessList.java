/*
 * Holds allowed IP addresses as rows of an address and an enabled flag, parsed from and written
 * back to a semicolon-separated config string.
 */
package admin.config.panel;

import app.config.ServerConfig;

import com.elviro.common.AbstractData;

import java.util.StringTokenizer;
import java.util.Vector;

public class RestrictedAccessList extends AbstractData
{
  public RestrictedAccessList()
  {
    spareRowsA.addElement("IP address");
  }

  public void loadRestrictedAccess(ServerConfig store)
  {
    // A missing or blank value leaves the current rows untouched instead of clearing them.
    String content = store.getString("restrictedAccess");
    if (content == null || content.trim().equals(""))
    {
      return;
    }

    rows = splitList(content, ";");
    if (rows == null)
    {
      LOG.error("Read \"" + store.getConfigSection() + "." + "restrictedAccess" + "\" error , please check it");
    }

  }

  @Override
  public int checkRow(Object row[])
  {
    int result = 1;
    int i = 0;
    int j = 0;
    Object nextRow[] = null;
    // Removes any existing row whose columns all equal the given row, then returns 0 in every
    // case.
    for (i = 0; i < rows.size(); i++)
    {
      boolean equals = true;
      nextRow = (Object[]) rows.elementAt(i);
      for (j = 0; j < row.length; j++)
      {
        if (!nextRow[j].equals(row[j]))
        {
          equals = false;
          break;
        }
      }
      if (equals)
      {
        rows.removeElementAt(i);
      }
    }
    //表明没有检查
    return 0;
  }

  @Override
  public String toString()
  {
    String str = "";
    int i = 0;
    Object row[];
    for (i = 0; i < rows.size(); i++)
    {
      row = (Object[]) rows.elementAt(i);
      str += row[0] + ";";
    }
    if(str.endsWith(";"))
    {
      str=str.substring(0,str.length()-1);
    }

    return str;
  }

  public static Vector splitList(String str, String flag)
  {
    Vector list = null;
    if (str == null)
    {
      return list;
    }
    if (str.trim().length() <= 0)
    {
      return list;
    }
    if (flag == null)
    {
      flag = ";";
    }
    if (flag.length() <= 0)
    {
      flag = ";";
    }
    String template = "";
    // StringTokenizer treats every character of flag as a separator and never returns empty
    // tokens, so doubled separators add no rows.
    StringTokenizer st = new StringTokenizer(str, flag);
    list = new Vector(st.countTokens(), 1);
    while (st.hasMoreTokens())
    {
      template = st.nextToken();
      if (template==null || template.equals(""))
      {
        continue;
      }
      Object temp[] = new Object[2];
      temp[0] = template.trim(); //IP
      temp[1] = new Boolean(true); //Enable
      list.addElement(temp);
    }
    return list;
  }

  public static void launch(String args[])
  {
    RestrictedAccessList restrictedAccessList = new RestrictedAccessList();
  }
}
