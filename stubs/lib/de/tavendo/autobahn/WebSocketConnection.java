// Replacement for the unavailable autobahn WebSocket client: the connection SocketConnection uses, over okhttp-ws 2.7.5.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.Buffer;

/**
 * One connection per instance. Frames are written on a background thread (never on the main
 * thread); every handler callback is posted to the main looper. onClose comes once: when the
 * connection cannot be made, is lost, is closed by the server or by disconnect().
 */
public class WebSocketConnection {

	private static final int CLOSE_NORMAL = 1000;
	private static final int CLOSE_ABNORMAL = 1006;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private final AtomicBoolean closed = new AtomicBoolean();
	private volatile boolean connected;
	private volatile com.squareup.okhttp.ws.WebSocket socket;
	private WebSocketCall call;
	private WebSocket.ConnectionHandler handler;

	public WebSocketConnection() {
		writer.allowCoreThreadTimeOut(true);
	}

	/**
	 * This stub ignores the options argument, while autobahn takes its connection settings from
	 * it.
	 */
	public void connect(String uri, WebSocket.ConnectionHandler handler, WebSocketOptions options) throws WebSocketException {
		if (call != null) {
			throw new WebSocketException("already connected");
		}
		Request request;
		try {
			// OkHttp takes ws:// and wss:// as http:// and https://
			request = new Request.Builder().url(uri).build();
		} catch (IllegalArgumentException e) {
			throw new WebSocketException("invalid uri " + uri);
		}
		OkHttpClient client = new OkHttpClient();
		// The socket stays open between messages.
		client.setReadTimeout(0, TimeUnit.MILLISECONDS);
		this.handler = handler;
		call = WebSocketCall.create(client, request);
		call.enqueue(new WebSocketListener() {

			@Override
			public void onOpen(final com.squareup.okhttp.ws.WebSocket webSocket, Response response) {
				socket = webSocket;
				if (closed.get()) {
					// disconnect() came while connecting
					close(webSocket);
					return;
				}
				connected = true;
				deliver(new Runnable() {
					@Override
					public void run() {
						WebSocketConnection.this.handler.onOpen();
					}
				});
			}

			@Override
			public void onFailure(IOException e, Response response) {
				finish(CLOSE_ABNORMAL, e.toString());
			}

			@Override
			public void onMessage(ResponseBody message) throws IOException {
				// This stub sends all text to onTextMessage and never calls onRawTextMessage,
				// whereas autobahn calls onRawTextMessage when its options ask for raw text.
				if (com.squareup.okhttp.ws.WebSocket.TEXT.equals(message.contentType())) {
					final String text = message.string();
					deliver(new Runnable() {
						@Override
						public void run() {
							WebSocketConnection.this.handler.onTextMessage(text);
						}
					});
				} else {
					final byte[] bytes = message.bytes();
					deliver(new Runnable() {
						@Override
						public void run() {
							WebSocketConnection.this.handler.onBinaryMessage(bytes);
						}
					});
				}
			}

			@Override
			public void onPong(Buffer payload) {
				final byte[] bytes = payload == null ? new byte[0] : payload.readByteArray();
				deliver(new Runnable() {
					@Override
					public void run() {
						WebSocketConnection.this.handler.onPongMessage(bytes);
					}
				});
			}

			@Override
			public void onClose(int code, String reason) {
				finish(code, reason);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public void sendTextMessage(final String payload) {
		if (!connected) {
			return;
		}
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					socket.sendMessage(RequestBody.create(com.squareup.okhttp.ws.WebSocket.TEXT, payload));
				} catch (IOException | IllegalStateException e) {
					finish(CLOSE_ABNORMAL, e.toString());
				}
			}
		});
	}

	public void sendPingMessage(final byte[] payload) {
		if (!connected) {
			return;
		}
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					socket.sendPing(new Buffer().write(payload));
				} catch (IOException | IllegalStateException e) {
					finish(CLOSE_ABNORMAL, e.toString());
				}
			}
		});
	}

	public void disconnect() {
		if (call == null || !closed.compareAndSet(false, true)) {
			return;
		}
		connected = false;
		if (socket != null) {
			close(socket);
		} else {
			call.cancel();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.onClose(CLOSE_NORMAL, "disconnected");
			}
		});
	}

	private void close(final com.squareup.okhttp.ws.WebSocket webSocket) {
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					webSocket.close(CLOSE_NORMAL, "");
				} catch (IOException | IllegalStateException e) {
					// already closed
				}
			}
		});
	}

	private void finish(final int code, final String reason) {
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		connected = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.onClose(code, reason);
			}
		});
	}

	/**
	 * Events that reach the main looper after the connection is closed are dropped.
	 */
	private void deliver(final Runnable runnable) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!closed.get()) {
					runnable.run();
				}
			}
		});
	}
}
