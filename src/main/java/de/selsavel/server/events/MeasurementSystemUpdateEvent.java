package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * 
 * Diese Nachricht wird an den EventBus gesendet, sobald eine Änderung an einem
 * MeasurementSystem vorgenommen wird, sodass die {@link ReactionHandler} davon
 * Notiz nehmen können.
 * 
 *
 */
public class MeasurementSystemUpdateEvent extends SelsavelServerMessage {
	
}
