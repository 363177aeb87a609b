package auth2;

/**
 * The user lookups of L2TP/PPP authentication: password check (PAP), password (CHAP) and the user's address (IPCP).
 */
public interface UserAuthenticator {
	boolean checkPassword(String userId, String password);

	String getUserIp(String userId);

	String getPassword(String userId);
}
