// Replacement for the unavailable autobahn WebSocket client: the handler interface SocketConnection implements.
package de.tavendo.autobahn;

public interface WebSocket {

	/**
	 * Receives the events of one connection, always on the main looper.
	 */
	interface ConnectionHandler {

		void onOpen();

		void onTextMessage(String payload);

		void onBinaryMessage(byte[] payload);

		void onRawTextMessage(byte[] payload);

		void onPongMessage(byte[] payload);

		void onClose(int code, String reason);
	}
}
