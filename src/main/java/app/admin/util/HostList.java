package app.admin.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * An ordered Vector of HostEntry objects with a cursor for naive round robin. The methods of this
 * class never leave hosts null.
 */
public class HostList
{
    public boolean isEnabled()
        {
            return enabled;
        }

        public void setEnabled(boolean v)
        {
            enabled = v;
        }

        /**
         * Returns the internal Vector itself, so changes made through it change this list.
         */
        public Vector getHosts()
        {
            return hosts;
        }


        public String getName()
        {
            return name;
        }

        public void setName(String v)
        {
            if (v == null) return;
            name = v;
        }



    // fields /////////////////////////////////////////////////////////////////

    protected Vector hosts;
    protected int currentIndex;
    protected boolean enabled;
    private static final String DEFAULT_NAME = "HostList";
    /**
     * Together with the optional prefix, this forms the property key read by loadFromProperties.
     */
    public String name;

    // constructors ///////////////////////////////////////////////////////////

    /**
     * Construct an empty host list
     */
    public HostList()
    {
        hosts = null;
        currentIndex = 0;
        enabled = true;

        hosts = new Vector(1, 1);

        name = DEFAULT_NAME;
    }

    /**
     * Load the hosts from the property named by the optional prefix
     * followed by the list name
     */
    public void loadFromProperties(String prefix, Properties properties)
    {
        // reset our arrays
        hosts = new Vector(1, 1);

        // special case
        if (properties == null)
        {
            // The list was already emptied above, so null properties leave an empty list rather
            // than the old one.
            return;
        }

        if (prefix == null)
        {
            prefix = "";
        }
        else
        {
            // With prefix "app" and the default name, the key is "app.HostList". A null prefix
            // gives "HostList", while an empty prefix gives ".HostList".
            prefix += ".";
        }

        // retrieve and parse the rest of the hosts in the host list
        String temp = properties.getProperty(prefix + name);
        this.hosts = ProxyUtil.parseProxyList(temp);

	    // Keeps hosts non-null whatever the parser returns.
	    if (hosts==null) hosts = new Vector(1,1);
    }

    public boolean containsHost(String newHost)
    {
	if (newHost==null) { return false; }

	if (newHost.length() <= 0) {return false;}


	InetAddress addr = null;

	try {
		// This may need a name lookup. A name that resolves is then checked by address, not by
		// name.
		addr = InetAddress.getByName(newHost);
	}
	catch(UnknownHostException x)
	{
		// not resolvable, so compare against the known host addresses
		Enumeration en = hosts.elements();
		while (en.hasMoreElements())
		{
			HostEntry h = (HostEntry)en.nextElement();
			// Entries whose names do not resolve are skipped, and each call retries their lookup.
			if (h.getAddress() == null) continue;
			// An unresolvable string matches only an entry whose resolved address prints exactly
			// as this string.
			if (h.getAddress().getHostAddress().equals(newHost))
			return true;
		}
		return false;

	}

	return containsAddress(addr);
    }

    public boolean containsAddress(InetAddress addr)
    {
	if (addr==null) return false;
	if (hosts==null) return false;
	if (hosts.size()<=0) return false;

	HostEntry he = null;

	Enumeration en = hosts.elements();

	while (en.hasMoreElements())
	{
		HostEntry h = (HostEntry)en.nextElement();
		if (h.getAddress() == null) continue;
		// Addresses are compared in textual form, so entries under different names that resolve to
		// the same address all match.
		if (h.getAddress().getHostAddress().equals(addr.getHostAddress()))
		return true;
	}

    return false;
    }

    /**
     * Parses a Vector of HostEntry objects from a string
     */
    public void parseHosts(String spec)
    {
        // A null spec leaves the current list untouched, unlike loadFromProperties, which clears
        // it first.
        if (spec == null) { return; }

        hosts = ProxyUtil.parseProxyList(spec);

        if (hosts == null)
        {
            hosts = new Vector(1, 1);
        }
    }

    public void setHosts(Vector newHosts)
    {
        if (newHosts == null) return;

        // The caller's Vector is kept by reference, and the other methods cast its elements to
        // HostEntry.
        hosts = newHosts;
    }


    /**
     * Determines if the list is empty
     *
     * @return <code>true</code> if the list is empty, or <code>false</code>
     *         otherwise
     */
    public boolean isEmpty()
    {
        return hosts.isEmpty();
    }

    /**
     * Clears the host list
     *
     */
    public void clear()
    {
        hosts.removeAllElements();
    }

    /**
     * Adds the HostEntry object to the list, ignoring <code>null</code>
     *
     * @param newHost the HostEntry object to add to the list
     */
    public void add(HostEntry newHost)
    {
        if (newHost == null) { return; }

        hosts.addElement(newHost);
    }

    /**
     * Returns an enumeration of the HostEntry objects in the list
     *
     * @return an enumeration of <code>HostEntry</code> objects
     */
    public Enumeration elements()
    {
        return hosts.elements();
    }

    // Methods providing roundrobin fashion to the hosts in the hostlist. /////

    /**
     * Gets the current host's index as this hostlist maintain a pointer
     * serves to support a naive round robin fashion.
     *
     * @return the index of the current host in the hostlist
     */
    public int getIndex()
    {
        return currentIndex;
    }

    /**
     * Gets the current host as this hostlist maintain a pointer serves to
     * support a naive round robin fashion.
     *
     * @return the current host in the hostlist
     */
    public HostEntry getCurrentHost()
    {
        if (currentIndex >= hosts.size())
        {
            // The list has shrunk below the cursor. It resets to the start but returns null for
            // this call, so the next call returns the first host.
            currentIndex = 0;

            return null;
        }

        return getHost(currentIndex);
    }

    /**
     * Moves to the next host as move the pointer serves to support a naive
     * round robin fashion.
     *
     * @return the current host
     */
    public HostEntry nextHost()
    {
        // The cursor moves before reading, so on a fresh list the first call returns the second
        // host. With 3 hosts, index 2 wraps to 0. On an empty list this returns null.
        currentIndex++;
        if (currentIndex >= hosts.size())
        {
            currentIndex = 0;
        }

        return getHost(currentIndex);
    }

    public HostEntry getHost(int index)
    {
        // Out-of-range indexes give null rather than an exception.
        if (index < 0) { return null; }
        if (hosts==null) return null;
        if (index >= hosts.size()) return null;
	return(HostEntry)hosts.elementAt(index);

    }

    public HostEntry findByName(String newHost)
    {
	if (newHost==null) { return null; }
	HostEntry he = null;

	Enumeration en = hosts.elements();
	while (en.hasMoreElements())
	{
		he = (HostEntry)en.nextElement();
		if (he==null) continue;
		if (he.getHostName()==null) continue;
		// This is an exact, case-sensitive match on the name as given, and the first matching
		// entry wins.
		if (he.getHostName().equals(newHost))
		return he;
        }

	return null;
    }

    public HostEntry findByAddress(InetAddress addr)
    {
	HostEntry he = null;

	Enumeration en = hosts.elements();
	while (en.hasMoreElements())
	{
		he = (HostEntry)en.nextElement();
		if (he==null) continue;
		InetAddress addr2 = he.getAddress();
		if (addr2==null) continue;
		// Addresses are compared in textual form, and the first entry with that address wins.
		if (addr2.getHostAddress().equals(addr.getHostAddress()))
		return he;

	}

	return null;
    }

    /**
     * Removes the HostEntry from the list Does nothing if the HostEntry is
     * not in the list or is <code>null</code>
     *
     * @param oldHost the HostEntry to remove from the list
     */
    public void remove(HostEntry oldHost)
    {
        if (oldHost == null) { return; }

        // Removal goes by host name alone. With two entries for the same host on different ports,
        // the first one in the list is removed, which may not be oldHost.
        removeByName(oldHost.getHostName());
    }


    public void removeByName(String host)
    {
        if (host == null) { return; }

        HostEntry he = null;
        Enumeration e = hosts.elements();

        while (e.hasMoreElements())
        {
            he = (HostEntry)e.nextElement();
            if (he == null) continue;
            if (he.getHostName() == null) { continue;}
            // Stops at the first match, so only one entry is removed and the enumeration is not
            // used after the Vector changes.
            if (he.getHostName().equals(host)) { hosts.removeElement(he); return; }
        }
    }


    public int size()
    {
        // -1 marks a missing Vector, as distinct from the 0 of an empty list.
        if (hosts==null) { return -1; }

        return(hosts.size());
    }

    /** return all of the hosts joined into one string */
    public String toHostString()
    {
        return (ProxyUtil.joinProxies(hosts));
    }

    /** return all of the hosts joined into one string, formatted by the flags */
    public String toHostStringFlags(boolean includePort, boolean includeWeight, boolean includeTag)
    {
        return (ProxyUtil.joinProxiesWithFlags(hosts, includePort, includeWeight, includeTag));
    }

    /** return all of the hosts joined by the separator, formatted by the flags */
    public String toHostStringWithSeparator(String separator, boolean includePort, boolean includeWeight, boolean includeTag)
    {
        return (ProxyUtil.joinProxiesFull(hosts, separator, includePort, includeWeight, includeTag));
    }


    public String toSeparatedString(String separator)
        {
            return (ProxyUtil.joinProxiesWithSeparator(hosts, separator));
        }
}
