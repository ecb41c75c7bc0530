/*
 * A single shared bus reached through get(); register returns the random UUID that unregister
 * later takes.
 */
package de.selsavel.server.eventbus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's event bus: receivers register under an id and every posted message is handed to
 * each of them, synchronously and in the order they registered.
 */
public final class BusProvider {

	private static final BusProvider INSTANCE = new BusProvider();

	private final Map<UUID, BusReceiver> receivers = Collections.synchronizedMap(new LinkedHashMap<>());

	private BusProvider() {
	}

	public static BusProvider get() {
		return INSTANCE;
	}

	public UUID register(BusReceiver receiver) {
		UUID id = UUID.randomUUID();
		receivers.put(id, receiver);
		return id;
	}

	/** An unknown or null id is ignored. */
	public void unregister(UUID id) {
		receivers.remove(id);
	}

	public void post(SelsavelServerMessage message) {
		List<BusReceiver> current;
		// Iterating a synchronized map's view needs the map's own lock; copying under it lets post
		// call receivers without holding the lock, so a receiver may register or unregister during
		// delivery.
		synchronized (receivers) {
			current = new ArrayList<>(receivers.values());
		}
		current.forEach(receiver -> receiver.messageReceived(message));
	}
}
