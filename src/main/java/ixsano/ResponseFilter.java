package ixsano;

import http.HttpResponse;

/**
 * Filter the HTTP proxy applies to each response before relaying it.
 * No filter rule is configured anywhere, so responses pass unchanged.
 */
public class ResponseFilter {

	public void init() {
	}

	public void filterResponse(HttpResponse response) {
	}
}
