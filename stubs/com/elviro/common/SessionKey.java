// Stands in for the dongle session of the Feitian toolkit (com.elviro.common.SessionKey, not in the repository):
// SdDongleHelper refreshes it before it computes and before it runs the dongle's program. The dongle stand-in
// (com.ET199.ET199, no dongle) keeps no session, so there is nothing to renew.
package com.elviro.common;

public class SessionKey {

	public void refresh() {
	}
}
