/*
 * Holds the SOCKS proxy chain as table rows of five cells: ip, port, version, user and password.
 * load parses the ';'-separated "socksProxyChain" setting into those rows, and toString rebuilds
 * the same format from them. The constructor sets the five column names, and checkRow returns 0
 * for every row.
 */
package admin.config.panel;

import app.admin.util.ProxyUtil;
import app.config.ServerConfig;

import com.elviro.common.AbstractData;

import java.util.StringTokenizer;

/**
 * The socks proxy chain ("socksProxyChain": host(port:version[:user/password]);...)
 * as table rows of ip, port, version, user, password.
 */
public class ProxyList extends AbstractData
{
  public ProxyList()
  {
    spareRowsA.addElement("IP");
    spareRowsA.addElement("Port");
    spareRowsA.addElement("Version");
    spareRowsA.addElement("User");
    spareRowsA.addElement("Password");
  }

  public void load(ServerConfig store)
  {
    // Rows are cleared first so that repeated loads do not pile up; a missing key leaves the table
    // empty.
    rows.removeAllElements();
    String content = store.getString("socksProxyChain");
    if (content == null)
    {
      return;
    }
    StringTokenizer st = new StringTokenizer(content, ";");
    while (st.hasMoreTokens())
    {
      // Each trimmed segment becomes one five-cell row. An unparsable segment gives null, which is
      // logged and skipped so the remaining entries still load.
      Object row[] = ProxyUtil.toObjectArray(ProxyUtil.parseProxySpec(st.nextToken().trim()), 5, true);
      if (row == null)
      {
        LOG.error("Read \"" + store.getConfigSection() + ".socksProxyChain\" error , please check it");
        continue;
      }
      rows.addElement(row);
    }
  }

  @Override
  public int checkRow(Object row[])
  {
    return 0;
  }

  @Override
  public String toString()
  {
    String str = "";
    for (int i = 0; i < rows.size(); i++)
    {
      Object row[] = (Object[]) rows.elementAt(i);
      String user = row[3] == null ? "" : row[3].toString().trim();
      String password = row[4] == null ? "" : row[4].toString().trim();
      str += row[0] + "(" + row[1] + ":" + row[2];
      if (!user.equals(""))
      {
        str += ":" + user + (password.equals("") ? "" : "/" + password);
      }
      str += ");";
    }
    // Drops the final ';', so an empty table gives "".
    if (str.endsWith(";"))
    {
      str = str.substring(0, str.length() - 1);
    }
    return str;
  }
}
