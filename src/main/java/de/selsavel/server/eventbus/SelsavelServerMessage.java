package de.selsavel.server.eventbus;

/**
 * A message posted on the server's event bus; each kind of event is a subclass.
 */
public class SelsavelServerMessage {
}
