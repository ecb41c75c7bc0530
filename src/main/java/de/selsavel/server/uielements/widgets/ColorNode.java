/*
 * Holds one position and colour pair fixed at construction; the class offers no accessors for
 * them.
 */
package de.selsavel.server.uielements.widgets;

/**
 * One node of a colour map: a position on the scale and its colour as hex digits; stored as
 * JSON {"position", "color"}.
 */
public class ColorNode {

	private final double position;
	private final String color;

	public ColorNode(double position, String color) {
		this.position = position;
		this.color = color;
	}
}
