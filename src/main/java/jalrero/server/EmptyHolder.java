package jalrero.server;

// the query of a load-balancing request: the asking user and the node it prefers
public class EmptyHolder {
	private String username;
	private String prefer;

	/**
	 * Either value may be null; a null prefer matches no node name.
	 */
	public EmptyHolder(String username, String prefer) {
		this.username = username;
		this.prefer = prefer;
	}

	public String getUsername() {
		return username;
	}

	public String getPrefer() {
		return prefer;
	}
}
