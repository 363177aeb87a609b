/*
 * Heartbeat counter for one stateful session, reset by each idle sweep.
 */
package server.proxy;

public class SessionEntry
{
	int activity=0;
	long sessionId=-1;
}
