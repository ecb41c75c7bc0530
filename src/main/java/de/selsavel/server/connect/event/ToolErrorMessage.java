/*
 * Holds a tool id and an error text, and joins them as "tool <id>: <message>" in its text form.
 */
package de.selsavel.server.connect.event;

/**
 * An error reported by or about a connected tool: the tool's id and what went wrong. Its text
 * form is what listeners log.
 */
public class ToolErrorMessage {

	private final String toolId;
	private final String message;

	public ToolErrorMessage(String toolId, String message) {
		this.toolId = toolId;
		this.message = message;
	}

	@Override
	public String toString() {
		return "tool " + toolId + ": " + message;
	}
}
