/*
 * Holds the attribute keys defined by the server core as enum constants. Each key pairs a URL with
 * the Java class its values are stored as.
 */
package de.selsavel.server.data.attributes;

import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.EventEntity;

/**
 * The attributes the server core itself defines.
 */
public final class Attributes {

	/**
	 * Only a holder for the nested enum, so it is never instantiated.
	 */
	private Attributes() {
	}

	/** Core attributes, stored per realm under their URL. */
	public enum CoreAttribute implements RegisteredAttribute {
		/** The spectrogram of a recording. */
		Spectrogram("core:spectrogram", BinaryValueEntity.class),
		/** The wave (time signal) of a recording. */
		WaveSignal("core:waveSignal", BinaryValueEntity.class),
		/** The id of the KPI that rates an asset. */
		ReferenceVariable("core:referenceVariable", String.class),
		/** The maintenance event of an asset. */
		MaintenanceEvent("core:maintenanceEvent", EventEntity.class),
		/** The number of samples in a binary value. */
		SampleCount("core:sampleCount", Long.class),
		/** The number of values per sample in a binary value. */
		SampleSize("core:sampleSize", Long.class);

		/**
		 * The lookup key: AttributeDAO finds or creates the realm's AttributeEntity by this URL.
		 */
		private final String url;
		/**
		 * Becomes the data type of a newly created AttributeEntity, which decides how
		 * AttributeDAO.createValue stores numbers and booleans.
		 */
		private final Class<?> valueClass;

		CoreAttribute(String url, Class<?> valueClass) {
			this.url = url;
			this.valueClass = valueClass;
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public Class<?> getValueClass() {
			return valueClass;
		}
	}
}
