/*
 * Holds one name-to-address record: the owner, the current and previous address, the update and
 * last-checked times, plus policy and failure-count fields with defaults.
 */
package jalrero;

public class JalreroEntry {
	public JalreroEntry() {
	}

	public JalreroEntry(String user, String name, String ip) {
		this.user = user;
		this.name = name;
		this.ip = ip;
		// The creation time becomes updatedAt, which the client's five-second cache check and the
		// cache's one-hour eviction compare against.
		this.updatedAt = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * Compares names ignoring case; throws NullPointerException if the other entry or its name is
	 * null.
	 */
	public boolean isSameName(JalreroEntry entry) {
		return entry.getName().equalsIgnoreCase(this.getName());
	}

	@Override
	public int hashCode() {
		// The hash uses only the name, so a null name throws here.
		return name.hashCode();
	}

	private String user = "";

	private String name = "";

	private String ip = "";

	private long updatedAt = 0;

	public long getLastChecked() {
		return lastChecked;
	}

	/**
	 * Callers set this to the previous updatedAt when the address changes.
	 */
	private long lastChecked = 0;

	public void setLastChecked(long lastChecked) {
		this.lastChecked = lastChecked;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUpdatePolicy() {
		return updatePolicy;
	}

	public void setUpdatePolicy(String updatePolicy) {
		this.updatePolicy = updatePolicy;
	}

	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	private String updatePolicy = "always";

	private int failCount = 0;

	public String getPreviousIp() {
		return previousIp;
	}

	public void setPreviousIp(String previousIp) {
		this.previousIp = previousIp;
	}

	private String previousIp = "";
}
