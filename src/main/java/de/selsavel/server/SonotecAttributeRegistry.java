/*
 * Extends the basic attribute registry with two static attributes whose values are computed from
 * the entity instead of read from storage. streamAttributes lists them ahead of the inherited
 * ones. getAttributeValue sends StaticAttribute keys to the function held by each constant and
 * passes all other keys to the superclass. Display names come from the UI translator for static
 * attributes and from the AttributeDAO's English name for the rest.
 */
package de.selsavel.server;

import de.selsavel.server.data.attributes.BasicAttributeRegistry;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.NonEntityAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.StringAttributeValueEntity;
import de.selsavel.tools.Translator;

import java.util.Locale;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public class SonotecAttributeRegistry
	extends BasicAttributeRegistry {

	final Translator translator = new UiTranslator();

	@Override
	public Stream<RegisteredAttribute> streamAttributes() {
		// Static attributes come first in the stream, followed by the inherited ones.
		return Stream.concat(
			Stream.of(StaticAttribute.values()),
			super.streamAttributes());
	}

	/**
	 * Each constant builds its own AttributeEntity, with a new CustomerManager, when the enum is
	 * initialised. It also keeps the function that computes its value for a given entity.
	 */
	public enum StaticAttribute implements RegisteredAttribute {
		URL("attribute.url", String.class, SonotecAttributeRegistry::getUrlValue),
		DEFAULT_APPLICATION("attribute.defaultapplication",
			MeasurementApplication.class,
			SonotecAttributeRegistry::getDefaultApplicationValue),
		;

		private AttributeEntity attribute;

		/**
		 * The entity type is a wildcard so that constants with different entity types fit one
		 * field, which is why the function is later applied as a raw BiFunction.
		 */
		private BiFunction<AttributeEntity, ? extends AbstractEntity, ? extends AbstractAttributeValueEntity> function;

		<T extends AbstractEntity> StaticAttribute(String id, Class<?> clazz,
			BiFunction<AttributeEntity, T, ? extends AbstractAttributeValueEntity> function) {
			this.attribute = new AttributeEntity(id, clazz,
				new CustomerManager());

			this.function = function;
		}

		@Override
		public AttributeEntity getAttribute() {
			return attribute;
		}

		@Override
		public String getUrl() {
			return attribute.getUrl();
		}

		@Override
		public Class<?> getValueClass() {
			return attribute.getDataType();
		}
	};

	/**
	 * Matches a URL against the URL of each constant's AttributeEntity. The result is empty when
	 * no static attribute has that URL.
	 */
	private final Optional<StaticAttribute> getStaticAttribute(String url) {
		return Stream.of(StaticAttribute.values())
			.filter(candidate -> candidate.attribute.getUrl().equals(url))
			.findAny();
	}

	public String getAttributeNameTranslation(AttributeEntity attributeEntity) {

		String result = attributeEntity.getUrl();

		Optional<StaticAttribute> statAttr = getStaticAttribute(
			attributeEntity.getUrl());

		// For a static attribute, the translator receives the attribute's URL as its key.
		if (statAttr.isPresent()) {
			result = translator.text(statAttr.get().attribute.getUrl());
		} else {
			// The DAO is opened for the entity's own realm and closed right after the name lookup.
			try (AttributeDAO dao = new AttributeDAO(
				attributeEntity.getRealm())) {

				// If no English name is stored, the result is an empty string, not the URL.
				result = dao.getAttributeName(attributeEntity, Locale.ENGLISH)
					.orElse("");
			}
		}

		return result;
	}

	/**
	 * Picks any application the asset is an instance of, so the result is empty when none match.
	 * If several match, findAny may return any one of them. The Optional itself becomes the
	 * attribute value.
	 */
	public static NonEntityAttributeValueEntity<Optional<MeasurementApplication>> getDefaultApplicationValue(
		AttributeEntity attributeEntity, AssetEntity asset) {
		Optional<MeasurementApplication> application = Stream
			.of(MeasurementApplication.values())
			.filter(app -> asset.isA(app)).findAny();

		return new NonEntityAttributeValueEntity<Optional<MeasurementApplication>>(
			attributeEntity,
			application);
	}

	public static StringAttributeValueEntity getUrlValue(
		AttributeEntity attributeEntity, AssetEntity asset) {
		return new StringAttributeValueEntity(
			attributeEntity,
			asset.getUrl());
	}

	/**
	 * Yields one computed value per static attribute, in enum order. The values are computed
	 * lazily as the stream is consumed.
	 */
	public <I extends AbstractEntity> Stream<AbstractAttributeValueEntity> streamValues(
		I entity) {
		return Stream.of(StaticAttribute.values())
			.map(sattr -> this.getAttributeValue(sattr, entity));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <I extends AbstractEntity> AbstractAttributeValueEntity getAttributeValue(
		StaticAttribute statAttr, I entity) {
		// the stored function's entity type is wildcarded, so it is applied untyped
		return (AbstractAttributeValueEntity) ((BiFunction) statAttr.function)
			.apply(statAttr.attribute, entity);
	}

	/**
	 * Non-static keys are left to the superclass. For static keys the value is computed on the
	 * spot and cast unchecked to Optional<V>, so clazz does not filter it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <V, I extends AbstractEntity> Optional<V> getAttributeValue(
		RegisteredAttribute key, I entity, Class<V> clazz) {
		if (!(key instanceof StaticAttribute)) {
			return super.getAttributeValue(key, entity, clazz);
		}

		StaticAttribute statAttr = (StaticAttribute) key;
		
		return (Optional<V>) getAttributeValue(statAttr,
			entity).getValue();
	}
}
