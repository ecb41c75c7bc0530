/*
 * An immutable block record set once in the constructor; e.g. start 100 with length 50 covers
 * samples 100 to 149.
 */
package de.selsavel.sonotec.zipimport.importer.lmdata;

/**
 * One data block of an item in a datadescription.xml: its id (the data file's base name), its
 * first sample and its number of samples.
 */
public class Block {

	private final String id;
	private final int start;
	private final int length;

	public Block(String id, int start, int length) {
		this.id = id;
		this.start = start;
		this.length = length;
	}

	public String getId() {
		return id;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}
}
