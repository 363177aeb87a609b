/*
 * Wire constants: the first packet byte gives the request or reply type, and error codes travel in
 * the errorCode parameter of replies.
 */
package jalrero;

public class JalreroMessageTypes {
	public final static byte UPDATE_REQUEST = 10;

	public final static byte UPDATE_REPLY = 11;

	public final static byte QUERY_REQUEST = 12;

	public final static byte QUERY_REPLY = 13;

	public final static int ERR_NONE = 0;

	public final static int ERR_NO_RECORD = 1;

	public final static int ERR_NO_USER = 2;

	public final static int ERR_BAD_PASSWORD = 3;

	public final static int ERR_NO_RESPONSE = 4;
}
