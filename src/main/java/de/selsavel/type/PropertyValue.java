/*
 * Lists the relation kinds between assets; only attachment is defined.
 */
package de.selsavel.type;

/**
 * The relation between two assets; ATTACHED puts the subject below the object in the asset tree.
 */
public enum PropertyValue {
	ATTACHED
}
