/*
 * Callback that BusProvider.post invokes on the posting thread for every message.
 */
package de.selsavel.server.eventbus;

/**
 * Something registered on the event bus that is handed every posted message.
 */
public interface BusReceiver {

	void messageReceived(SelsavelServerMessage message);
}
