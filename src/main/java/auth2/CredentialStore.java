/*
 * Answers password and address lookups for a user ID through one eagerly created shared instance.
 * In server mode each call is forwarded to the VPN server's authenticator. Otherwise the answers
 * come from application properties keyed user.<id>.password and user.<id>.ip.
 */
package auth2;

import vpn.VpnServer;

import com.elviro.common.AppConfig;

public class CredentialStore implements UserAuthenticator
{
	private static CredentialStore instance = new CredentialStore();

	public static CredentialStore getInstance()
	{
		return instance;
	}

	private CredentialStore()
	{
	}

	@Override
	public boolean checkPassword(String userId, String password)
	{
		if (AppConfig.isServerMode())
		{
			return VpnServer.getInstance().getAuthenticator().checkPassword(userId, password);
		}
		// A null password never matches, and no password matches when the property is absent,
		// because equals against null is false.
		return password != null && password.equals(AppConfig.getInstance().getSecretProperty("user." + userId + ".password", null));
	}

	@Override
	public String getUserIp(String userId)
	{
		if (AppConfig.isServerMode())
		{
			return VpnServer.getInstance().getAuthenticator().getUserIp(userId);
		}
		return AppConfig.getInstance().getProperty("user." + userId + ".ip", "192.168.137.2");
	}

	@Override
	public String getPassword(String userId)
	{
		if (AppConfig.isServerMode())
		{
			return VpnServer.getInstance().getAuthenticator().getUserPassword(userId);
		}
		return AppConfig.getInstance().getSecretProperty("user." + userId + ".password", null);
	}
}
