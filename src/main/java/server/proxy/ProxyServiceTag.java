/*
 * Marker interface: classes declaring it directly share the single StatelessProxy.
 */
package server.proxy;

public interface ProxyServiceTag
{
}
