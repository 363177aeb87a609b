package options;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Service settings pushed to an admin client's callback (service name to value).
 */
public class ProxySettings implements Serializable {

	private static final long serialVersionUID = 1L;

	private Hashtable settings = new Hashtable();

	public void update(Hashtable table) {
		settings.putAll(table);
	}

}
