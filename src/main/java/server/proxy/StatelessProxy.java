/*
 * Kept as one static instance, so its cached objects serve all clients.
 */
package server.proxy;

public class StatelessProxy extends BaseProxy
{
}
