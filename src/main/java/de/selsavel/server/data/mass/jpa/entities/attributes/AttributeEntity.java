/*
 * An attribute definition in a realm, which stores its value type as a class name and resolves
 * that name again on every read.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import jakarta.persistence.Entity;

/**
 * The definition of an attribute in a realm: its URL and the Java type its values have.
 */
@Entity
public class AttributeEntity extends AbstractEntity {

	private String url;

	private String dataType;

	protected AttributeEntity() {
	}

	public AttributeEntity(String url, Class<?> dataType, CustomerManager realm) {
		super(realm);
		this.url = url;
		// Stores the fully qualified name; for example Double.class gives "java.lang.Double".
		this.dataType = dataType.getName();
	}

	public String getUrl() {
		return url;
	}

	public Class<?> getDataType() {
		try {
			// Throws IllegalStateException when the stored class name cannot be loaded.
			return Class.forName(dataType);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("unknown data type " + dataType + " of attribute " + url, e);
		}
	}
}
