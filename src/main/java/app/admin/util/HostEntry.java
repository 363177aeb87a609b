package app.admin.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * A host with port, weight, tag and a heartbeat flag. The address is looked up only when first
 * asked for and is kept once found.
 */
public class HostEntry
implements Cloneable
{

    // fields /////////////////////////////////////////////////////////////////

    private boolean alive = true;

    private String host;
    private InetAddress address;
    private int port;
    private int weight;
    private String tag;

    // constructors ///////////////////////////////////////////////////////////

    /**
     * Construct a new HostEntry object
     *
     * @param host the host name or IP address, or a host:port:weight string
     */
    public HostEntry(String host, int port)
    {
        this(host, port, true);
    }

    /**
     * Construct a new HostEntry object
     *
     * @param host the host name or IP address, or a host:port:weight string
     * @param alive, the status of the host
     */
    public HostEntry(String host, int port, boolean alive)
    {
        // Start from empty values, so a host:port:weight spec with missing parts leaves port and
        // weight at 0 and tag at "".
        this.alive = alive;
        this.host = "";
        this.port = 0;
        this.weight = 0;
        this.address = null;
        this.tag = "";

        // Any colon makes the string a spec, and the port argument is then ignored. For example
        // ("db1:5432:2", 80) gives port 5432 and weight 2.
        if (host.indexOf(":") >= 0)
        {
            parseHostSpec(host);
        }
        else
        {
            //set the hostname
            this.host = host;
            this.port = port;
        }
    }


    /**
     * Equality uses only the host name text and the port, so alive status, weight and tag never
     * affect it.
     */
    @Override
    public boolean equals(Object aObj)
    {
        if (this == aObj) { return true; }

        if (aObj instanceof HostEntry)
        {
            HostEntry other = (HostEntry)aObj;

            // Names are compared as written, not as resolved, so two spellings of the same machine
            // are different entries.
            if ( other.getHostName().equals(host) && (other.getPort() == port ))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Gets the InetAddress, possibly to lookup
     *
     * @return the InetAddress object or <code>null</code> if the host name
     * isn't resolvable
     */
    public InetAddress getAddress()
    {
        // A successful lookup is kept. A failed one leaves address null, so every later call tries
        // the lookup again.
        if (address == null)
        {
            if (this.host == null) return null;
            // An empty host name returns null without asking the resolver.
            if (this.host.equals("")) return null;
            try
            {
                address = InetAddress.getByName(host);
            }
            catch (UnknownHostException x)
            {
                address = null;
            }
        }

        return address;
    }


    /**
     * gets the host tag
     *
     * @return the tag string, or "" if not set
     */
    public String getTag()
    {
	return tag;
    }

    /**
     * gets the host name as originally specified
     *
     * @return the host name or IP address as originally specified
     */
    public String getHostName()
    {
        return host;
    }


    /**
     * gets the weight (or count) associated with the host
     *
     * @return the weight associated with this host, or 0 if not set
     */
    public int getWeight()
    {
	return weight;
    }

    /**
     * gets the host, port and weight in a displayable formatted way
     *
     * @return the formatted host, port and weight string separated by
     * ':'
     */
    public String toHostPortString()
    {
        // Includes the weight too: host "web1", port 80 and weight 2 give "web1:80:2".
        return (toFormattedString(true, true, false));
    }


    /**
     * gets the host, port, weight and tag together in a displayable formatted
     * string
     *
     * @param port indicates it you wish to include the host port as well
     *
     * @param weight indicates if you wish to include the weight along with the host name
     *
     * @param tag indicates if you wish to include the tag
     *
     * @return the formatted host string separated by ':'
     */
    public String toFormattedString(boolean port, boolean weight, boolean tag)
    {
        String val = host;
        if (port) val += ":"+this.port;
        if (weight) val += ":"+this.weight;
        if (tag) val += ":"+this.tag;
        return val;
    }



    /**
     * gets the port associated with the host
     *
     * @return the port of this host, or 0 if not set
     */
    public int getPort()
    {
	return port;
    }


    /**
     * determines if the HostEntry has the alive status (has a heartbeat)
     *
     * @return <code>true</code> if the status is alive, <code>false
     * </code> if not
     */
    public boolean isAlive()
    {
        return (alive);
    }



    /**
     * parse a host string in the form host:port:weight
     */
    public void parseHostSpec(String newHost)
    {
	 // prepare to extract info
        String thostPort = "0";
        String tweight = "0";

        // StringTokenizer drops empty tokens, so "web1::5" reads 5 as the port and leaves weight
        // at 0. Tokens after the third are ignored, and the tag is never read from a spec.
        StringTokenizer st = new StringTokenizer(newHost, ":");

        if (st.hasMoreTokens())
        {
            host = st.nextToken();
            if (host != null) host = host.trim();
            else host = "";
        }

        if (st.hasMoreTokens())
        {
            thostPort = st.nextToken();
            if (thostPort != null) thostPort = thostPort.trim();
            else thostPort = "0";
        }

        if (st.hasMoreTokens()) tweight = st.nextToken();

        //assign the parsed info
	try
	{
	    // A non-numeric port becomes 0, while a negative number is kept as parsed.
	    port = (Integer.valueOf(thostPort)).intValue();
	}
	catch (NumberFormatException x)
	{
	    port = 0;
	}

	try
	{
	    weight = (Integer.valueOf(tweight)).intValue();
	}
	catch (NumberFormatException x)
	{
	    weight = 0;
	}
    }


    /**
     * Sets the alive status of the host, a heartbeat
     *
     * @param v the true or false status of the HostEntry
     */
    public void setAlive(boolean v)
    {
        this.alive = v;
    }


    /**
     * sets the host tag
     *
     * @param newTag the new tag string to set
     */
    public void setTag(String newTag)
    {
        // A null tag is ignored and the previous tag stays.
        if (newTag == null) return;
	tag = newTag;
    }


    /**
     * sets the host name
     *
     * @param newHost the new host name or IP address to set
     */
    public void setHostName(String newHost)
    {
        // Null or empty names are ignored and the current name stays.
        if (newHost == null) return;
	if (newHost.equals("")) return;
	host = newHost;
    }


    /**
     * sets the weight (count) associated with the host
     *
     * @param newWeight the new weight associated with this host
     */
    public void setWeight(int newWeight)
    {
	weight = newWeight;
    }

    /**
     * sets the expected host port
     *
     * @param newPort the new host port
     */
    public void setPort(int newPort)
    {
        // Only positive ports are taken here. The constructor and parseHostSpec can still leave 0
        // or a negative value.
        if (newPort <= 0) return;
	port = newPort;
    }

    @Override
    public String toString()
    {
        String value = "";

        // The slashes around the host make leading or trailing spaces visible. Weight and tag are
        // not shown.
        return ("Host String:/" + host + "/   port:/" + port +
               "/   alive status:" + alive);
    }
}
