package app.proxy2.status;

import java.io.Serializable;

/**
 * State of one proxy service as reported by ProxyManager.getServiceStatuses():
 * section key, display label and code (1 running, 0 stopped).
 */
public class ServiceStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String label;
	private int code;

	public ServiceStatus(String key, String label, int code) {
		this.key = key;
		this.label = label;
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
