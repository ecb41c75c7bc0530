package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * Posted on the event bus when the severity icons of the whole asset tree must be computed anew.
 */
public class MachineTreeIconsUpdateEvent extends SelsavelServerMessage {

}
