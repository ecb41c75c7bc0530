/*
 * Contract of an attribute key: a URL that identifies the attribute and the class its values are
 * stored as.
 */
package de.selsavel.server.data.attributes;

import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;

/**
 * An attribute known to the server by its URL, with the Java type its values are stored as.
 */
public interface RegisteredAttribute {

	/**
	 * AttributeDAO matches stored attributes against this URL.
	 */
	String getUrl();

	Class<?> getValueClass();

	/**
	 * The attribute entity this key stands for when it is not stored per realm; null when the
	 * realm's AttributeEntity (AttributeDAO.getOrCreateAttribute) is to be used.
	 */
	default AttributeEntity getAttribute() {
		return null;
	}
}
