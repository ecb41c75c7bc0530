/*
 * Holds mutable selection state for one project and notifies listeners: setCurrentAsset stores the
 * asset, then fire passes the message to every listener that subscribed to it.
 */
package de.selsavel.server.userinteraction;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Holds what the user works on (the project and the selected asset) and tells listeners when it
 * changes.
 */
public class UserInteractionController {

	/** The kinds of change listeners can wait for. */
	public enum InteractionControlMessage {
		/** The current asset was set or its data changed. */
		CurrentAssetRefreshed
	}

	private record Listener(Consumer<InteractionControlMessage> consumer, EnumSet<InteractionControlMessage> messages) {
	}

	private final CustomerProject project;
	private final List<Listener> listeners = new ArrayList<>();
	private AssetEntity currentAsset;

	public UserInteractionController(CustomerProject project) {
		this.project = project;
	}

	public CustomerProject getCurrentProject() {
		return project;
	}

	public Optional<AssetEntity> getCurrentAsset() {
		return Optional.ofNullable(currentAsset);
	}

	/** Makes the asset (or none for null) the current one and fires CurrentAssetRefreshed. */
	public void setCurrentAsset(AssetEntity asset) {
		// The asset is stored before firing, so listeners reading getCurrentAsset see the new one;
		// the message fires even when the asset is unchanged.
		currentAsset = asset;
		fire(InteractionControlMessage.CurrentAssetRefreshed);
	}

	/** The listener is called for each of the given messages only. */
	public void addListener(Consumer<InteractionControlMessage> listener, InteractionControlMessage... messages) {
		// A listener added with no messages gets an empty set and is never called.
		EnumSet<InteractionControlMessage> set = EnumSet.noneOf(InteractionControlMessage.class);
		set.addAll(List.of(messages));
		listeners.add(new Listener(listener, set));
	}

	private void fire(InteractionControlMessage message) {
		// Fires over a copy, so a listener may add listeners while being notified without a
		// ConcurrentModificationException; listeners added then miss this message.
		new ArrayList<>(listeners).stream().filter(l -> l.messages().contains(message))
			.forEach(l -> l.consumer().accept(message));
	}
}
