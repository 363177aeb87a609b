/*
 * Checked exception carrying a message for proxy lookup, creation and invocation failures.
 */
package server.proxy;

public class ProxyException extends Exception
{
	public ProxyException()
	{
		super();
	}
	public ProxyException(String message)
	{
		super(message);
	}
}
