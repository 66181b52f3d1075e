/*
 * Opens a websocket to the URI and blocks until it connects; each send also blocks until the
 * message has gone out. Incoming text arrives in fragments, which are joined into whole messages
 * and passed to the handler set last.
 */
package net.sf.torlevia.ws;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;

/**
 * A websocket client (a browser's DevTools endpoint): connects on construction, sends text
 * messages and hands each whole text message it receives to the handler.
 */
public class WSClientEndpoint {

	public interface MessageHandler {
		void handleMessage(String message);
	}

	private final WebSocket webSocket;
	/**
	 * Volatile because it is set on the caller's thread and read on the listener's thread; a
	 * message arriving while it is null is dropped.
	 */
	private volatile MessageHandler messageHandler;

	public WSClientEndpoint(URI endpointURI) {
		webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(endpointURI, new WebSocket.Listener() {
			private final StringBuilder text = new StringBuilder();

			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				text.append(data);
				if (last) {
					String message = text.toString();
					text.setLength(0);
					if (messageHandler != null) {
						messageHandler.handleMessage(message);
					}
				}
				webSocket.request(1);
				return null;
			}
		}).join();
	}

	public void addMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public void sendMessage(String message) {
		webSocket.sendText(message, true).join();
	}

	public void close() {
		webSocket.abort();
	}
}
