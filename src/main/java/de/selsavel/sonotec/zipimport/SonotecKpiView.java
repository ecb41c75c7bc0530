/*
 * Loads KPI values for an asset across its latest recordings and, when the asset names a reference
 * measurement, that recording's values for the same KPIs. loadKpis runs inside one AttributeDAO
 * session for the asset's realm. It fetches values per KPI and wraps each KPI in a KpiBean that
 * points back to the shared KpiLoadResult, then reads the reference values. The result lists
 * KpiBeans in the order the KPIs were given and also holds the recordings the values belong to.
 */
package de.selsavel.sonotec.zipimport;

import de.selsavel.server.data.attributes.RegisteredAttributeWrapper;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;
import de.selsavel.sonotec.SonotecAttributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.map.HashedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonotecKpiView {
	public SonotecKpiView(CustomerProject project) {
		this.project = project;
	}

	private static final Logger logger = LoggerFactory.getLogger( SonotecKpiView.class );
	private final CustomerProject project;

	/**
	 * In the recording list, index 0 is the current recording and later indices are historic ones.
	 */
	public static class KpiLoadResult extends ArrayList<KpiBean> {
		private static final long serialVersionUID = -5673234519725693055L;

		private final List<RecordingMetaDataEntity> recs = new ArrayList<>();

		private RecordingMetaDataEntity referenceMeasurement = null;
		private Map<String, Number> referenceMeasurementValues = null;

		public int recordingSize() {
			return recs.size();
		}

		/**
		 * Index i counts historic recordings from 0, so it maps to list index i + 1. Example: with
		 * three recordings, i = 0 gives index 1, i = 1 gives index 2 and i = 2 gives empty.
		 */
		public Optional<RecordingMetaDataEntity> getHistoricRecording( int i ) {
			final int totalIdx = i + 1;
			if( totalIdx >= recs.size() ) {
				return Optional.empty();
			}

			return Optional.of( recs.get( totalIdx ) );
		}

		public Optional<RecordingMetaDataEntity> getActualRecording() {
			if( recs.isEmpty() ) {
				return Optional.empty();
			}

			return Optional.of( recs.get( 0 ) );
		}


		public void setReferenceMeasurement( RecordingMetaDataEntity recording, Map<String, Number> valMap ) {
			Objects.requireNonNull( recording );
			Objects.requireNonNull( valMap );

			this.referenceMeasurement = recording;
			// The map is copied, so later changes to the caller's map do not reach this result.
			this.referenceMeasurementValues = new HashMap<>( valMap );
		}

		public RecordingMetaDataEntity getReferenceMeasurement() {
			return referenceMeasurement;
		}

		public Map<String, Number> getReferenceMeasurementValues() {
			// Returns null until a reference measurement has been set, and a read-only view
			// afterwards.
			if( referenceMeasurementValues == null ) {
				return null;
			}

			return Collections.unmodifiableMap( this.referenceMeasurementValues );
		}

		public boolean hasReferenceRecording() {
			return referenceMeasurement != null;
		}
	}


	public static class KpiBean {
		private String kpiId;
		/**
		 * The LinkedHashMap keeps the iteration order of the map passed to setValues.
		 */
		private final Map<RecordingMetaDataEntity, Object> values;
		private boolean control;
		private KpiLoadResult parentCollection;

		public KpiBean(String id,KpiLoadResult parentCollection) {
			values = new LinkedHashMap<>();
			Objects.requireNonNull( id );
			this.kpiId = id;
			this.parentCollection = parentCollection;
		}

		/**
		 * Replaces rather than merges; a KPI id with no values is never passed here and keeps an
		 * empty map.
		 */
		public void setValues( Map<RecordingMetaDataEntity, Object> map ) {
			values.clear();
			values.putAll( map );
		}

		public Map<RecordingMetaDataEntity, Object> getValues() {
			return Collections.unmodifiableMap( values );
		}

		public String getKpiId() {
			return kpiId;
		}

		public boolean isControl() {
			return control;
		}

		public void setControl( boolean control ) {
			this.control = control;
		}

		public KpiLoadResult getParentCollection() {
			return parentCollection;
		}
	}

	@SuppressWarnings("rawtypes")
	public KpiLoadResult loadKpis(AssetEntity asset, Collection<String> kpis,int history) {
		Objects.requireNonNull( asset );
		Objects.requireNonNull( kpis );

		final KpiLoadResult beans = new KpiLoadResult();

		DAOs.consumeWith( AttributeDAO.class, asset.getRealm() , dao -> {
			// history + 1 recordings are requested, the current one plus history older ones;
			// beans.recs is the list the result's recording accessors read.
			Map<String, Map<RecordingMetaDataEntity, Object>> values = dao.getRecordingAttributeValues( asset , project , kpis , history + 1 , beans.recs );

			// Only the first KPI in the given order gets control set to true.
			boolean control = true;
			for( String id : kpis ) {
				KpiBean bean = new KpiBean(id,beans);
				bean.setControl( control );
				if( values.containsKey( id ) ) {
					bean.setValues( values.get( id ) );
				}

				beans.add( bean );
				control = false;
			}

			Optional<RecordingMetaDataEntity> optRefRec = dao.getAttributeValue( asset , project.getProjectConfiguration() , SonotecAttributes.REFERENCE_MEASUREMENT , RecordingMetaDataEntity.class );
			if( optRefRec.isPresent() ) {
				HashedMap map = new HashedMap();
				for( String attributeUrl : kpis ) {
					// An empty KPI id still has a bean above but gets no reference value.
					if( attributeUrl.isEmpty() ) {
						// skip no attribut
						continue;
					}

					Optional<AttributeEntity> optAttribute = dao.getAttribute( attributeUrl );
					if( !optAttribute.isPresent() ) {
						logger.error( "unknown attribute: {}", attributeUrl );
						continue;
					}

					// The attribute found above is wrapped with its URL and data type so the
					// reference recording's value can be read as Double; get() cannot fail because
					// absence was handled above. KPIs without a value are left out of the map.
					Optional<Double> val = dao.getAttributeValue(
							optRefRec.get(),
							project.getProjectConfiguration(),
							optAttribute.map(
									attr -> new RegisteredAttributeWrapper(
											attr.getUrl(),
											attr.getDataType()) ).get(),
							Double.class
							);
					if( val.isPresent() ) {
						map.put( attributeUrl , val.get() );
					}
				}

				beans.setReferenceMeasurement( optRefRec.get() , map );
			}
		} );

		return beans;
	}	
}
