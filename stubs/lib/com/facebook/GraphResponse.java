// Stand-in for the sign-in service SDK (not the real one): the answer to a profile request.
package com.facebook;

public class GraphResponse {

	GraphResponse() {
	}
}
