/*
 * Carries a server-wide event about one entity of a project on the event bus: the kind of event,
 * the project and the entity it concerns. All three values are fixed when the message is built and
 * never change.
 */
package de.selsavel.server.communication;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * A bus message telling everyone that something happened to an entity of a project.
 */
public class GlobalMessage extends SelsavelServerMessage {

	/** What happened to the entity. */
	public enum InfoMsgType {
		RecordingCreated
	}

	private final InfoMsgType type;
	private final CustomerProject project;
	private final AbstractEntity entity;

	public GlobalMessage(InfoMsgType type, CustomerProject project, AbstractEntity entity) {
		this.type = type;
		this.project = project;
		this.entity = entity;
	}
}
