/*
 * Links a subject entity to an attribute value within one configuration set, and takes its realm
 * from that set.
 */
package de.selsavel.server.data.mass.jpa.entities.assertions;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

/**
 * States that an entity has an attribute value in a configuration set.
 */
@Entity
public class AttributeValueAssertionEntity extends AbstractEntity {

	/**
	 * May point at any entity type; it loads lazily, and no getter exposes it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AbstractEntity subject;

	@ManyToOne(fetch = FetchType.EAGER)
	private ConfigurationSet configSet;

	@ManyToOne(fetch = FetchType.EAGER)
	private AbstractAttributeValueEntity attributeValue;

	protected AttributeValueAssertionEntity() {
	}

	public AttributeValueAssertionEntity(AbstractEntity subject, ConfigurationSet configSet,
		AbstractAttributeValueEntity attributeValue) {
		// The realm comes from the configuration set, so configSet must not be null.
		super(configSet.getRealm());
		this.subject = subject;
		this.configSet = configSet;
		this.attributeValue = attributeValue;
	}

	public AbstractAttributeValueEntity getAttributeValue() {
		return attributeValue;
	}
}
