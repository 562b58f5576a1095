// Replacement for the unavailable autobahn WebSocket client: thrown when a connection cannot be started.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}
}
