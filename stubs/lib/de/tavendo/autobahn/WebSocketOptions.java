// Replacement for the unavailable autobahn WebSocket client: connection options.
package de.tavendo.autobahn;

public class WebSocketOptions {

	/**
	 * Accepted for the caller; the connection does not reconnect by itself (SocketConnection does).
	 */
	public void setReconnectInterval(int reconnectInterval) {
	}
}
