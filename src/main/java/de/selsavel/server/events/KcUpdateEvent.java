package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * 
 * Diese Nachricht wird an den EventBus gesendet, sobald ein KpiConfigurator
 * dauerhafte Änderungen vorgenommen hat.
 * 
 */
public class KcUpdateEvent extends SelsavelServerMessage {
	
}
