package ddns;

import java.io.IOException;

import jalrero.JalreroClient;

/** The project's own DDNS (jalrero): update through JalreroClient; the server and port arguments are not used. */
public class PddnsClient extends DdnsClient {
	private static PddnsClient instance = new PddnsClient();

	public static PddnsClient getInstance() {
		return instance;
	}

	@Override
	public void update(String server, int port, String host, String user, String password) throws IOException {
		int code;
		try {
			code = JalreroClient.getInstance().update(host, user, password);
			if (code == 0) {
				publicIp = JalreroClient.getInstance().query(host, false);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (code != 0) {
			throw new IOException("jalrero update failed, error code " + code);
		}
	}
}
