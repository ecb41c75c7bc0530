package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * 
 * Diese Nachricht wird an den EventBus gesendet, sobald ein Asset selektiert
 * wird, sodass der {@link ReactionHandler} davon Notiz nehmen kann.
 * 
 *
 */
public class MeasurementTreeSelectionEvent extends SelsavelServerMessage {
	
}
