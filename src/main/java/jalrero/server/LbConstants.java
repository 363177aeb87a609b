/*
 * Defines the one-byte message types exchanged between the query client and the load balancer, the
 * errorCode values carried in replies, and the node-selection policy numbers.
 */
package jalrero.server;

public class LbConstants {

	public static final byte TYPE_UPDATE_HOST = 10;
	public static final byte TYPE_UPDATE_REPLY = 11;
	public static final byte TYPE_QUERY_HOST = 12;
	public static final byte TYPE_QUERY_REPLY = 13;
	
	public static final int CODE_ZERO = 0; // OK
	public static final int CODE_ONE = 1;

	public static final int CODE_TWO = 2;
	public static final int CODE_THREE = 3;
	public static final int CODE_FOUR = 4;

	//policy
	public static final int POLICY_LOAD = 0;
	public static final int POLICY_ONE_BY_ONE = 1;
	public static final int POLICY_CLIENT_PREFER = 2;
	
	/**
	 * Gives the policy name used in the balancer's debug log; any other number yields "unknown".
	 */
	public static final String policyName(int style){
		if(style == 0) {
			return "load";
		} else if(style == 1) {
			return "onebyone";
		}else if(style == 2) {
			return "clientprefer";
		} else {
			return "unknown";
		}
	}
}
