/*
 * Callback contract that lets ClusterManager report cluster members joining or leaving.
 */
package vpn.cluster;

import org.jgroups.View;

public interface ViewListener {
	public void nodeRemoved(String member, View new_view);
	
	public void nodeAdded(String member, View new_view);

}
