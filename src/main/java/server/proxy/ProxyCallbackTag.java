/*
 * Marker interface: classes declaring it directly get per-client StatefulProxy instances.
 */
package server.proxy;

public interface ProxyCallbackTag
{
}
