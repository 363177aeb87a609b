package app.nat;

import com.elviro.common.OsUtils;

public class NatType {

	/** 成功 */
	public static final int SUCCESS = 1;
	/** 检测中 或 无法判断 */
	public static final int NAT_DETECTING = 0;
	/** 出错 */
	public static final int ERROR = -1;

	/** 无NAT */
	public static final int NAT_NONE = 0;
	/** 1 : 开放型NAT (Full Cone NAT) */
	public static final int OPEN_NAT = 1;
	/** 2 : Restricted Cone NAT */
	public static final int RESTRICTED_CONE = 2;
	/** 3 : Port Restricted Cone NAT */
	public static final int PORT_RESTRICTED_CONE = 3;
	/** 4 : 对称型NAT (Symmetric NAT) */
	public static final int SYMMETRIC = 4;

	/** 给用户看的提示信息 */
	public static String describeNatType(int natType) {
		switch (natType) {
		// NAT_NONE is also 0, so a no-NAT result takes this branch and reads as detecting.
		case NAT_DETECTING:
			// Runtimes whose version string starts with "1.4" get the unsupported message instead.
			if (OsUtils.getJavaVersion().startsWith("1.4")) {
				return "This Java Version(1.4) can't support this feature";
			} else {
				return "Detecting";
			}
		case OPEN_NAT:
			return "FULL CONE";
		case RESTRICTED_CONE:
			return "RESTRICTED CONE";
		case PORT_RESTRICTED_CONE:
			return "PORT RESTRICTED CONE";
		case SYMMETRIC:
			return "SYMMETRIC";
		default:
			// Any other code, ERROR included, comes back as its digits, e.g. -1 gives "-1".
			return natType + "";
		}
	}
}
