/*
 * Creates a measurement-location asset under a parent in one customer project and seeds its
 * attributes from the chosen measurement application. The project's realm and configuration are
 * used both for inserting the asset into the tree and for every attribute write. With a template,
 * only the application attribute is added. Without one, a default KPI and application-specific
 * settings are written first.
 */
package de.selsavel.server;

import com.google.gson.Gson;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectAssetTreeTransformer;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.TemplateEntity;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.utils.DefaultKpiUtils;
import de.selsavel.utils.PermissionUtils;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class SonotecAssetService {

	private final CustomerProject project;

	public SonotecAssetService(CustomerProject project) {
		this.project = project;
	}

	public AssetEntity createAsset(AssetEntity parent, String defaultName,
			MeasurementApplication application, TemplateEntity template) {
		Objects.requireNonNull(defaultName);
		Objects.requireNonNull(application);
		// The default KPI is worked out before any DAO is opened. BEARING_CHECK gives "st:CF", and
		// every other application gives "st:Leq".
		String defaultKpi = getDefaultKpiFromApplication(application);
		// Try-with-resources closes the ConfigurationDAO on every exit, including the return of
		// the new asset.
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			AssetEntity newAsset = new ProjectAssetTreeTransformer(dao).addNewChildAsset(
				defaultName,
				parent,
				EntityType.FixedEntityType.MeasurementLocation,
				project.getProjectConfiguration(),
				template,
				Optional.empty());

			// Only assets without a template get the seeded KPI and measurement settings.
			// Templated assets skip straight to the application attribute.
			if (template == null) {
				
				// std kpi
				attachAttribute(
					newAsset,
					Attributes.CoreAttribute.ReferenceVariable,
					defaultKpi);
				
				// The KPI configuration is stored as a JSON array holding only the default KPI.
				// For a leak check this gives ["st:Leq"].
				attachAttribute(
					newAsset,
					SonotecAttributes.KPI_CONFIGURATION,
					new Gson().toJson(new String[] {
							defaultKpi
					}));
	
				if (application.equals(MeasurementApplication.STEAMTRAP_CHECK)) {
					// tkap kpis
					if (PermissionUtils.canUseTKAP()) {
						// The default KPI set is looked up by the widget key and the application
						// URL.
						Set<String> defaultKpis = new DefaultKpiUtils().getDefaultKpis(
							"AbstractAssetDetailsWidget", application.getUrl());
						
						// KPI_CONFIGURATION is written a second time, now with the JSON of the
						// whole default KPI set.
						attachAttribute(
							newAsset,
							SonotecAttributes.KPI_CONFIGURATION,
							new Gson().toJson(defaultKpis));
						
						// Both TKAP limits, E1 and E2, start at 90.0.
						attachAttribute(
							newAsset,
							SonotecAttributes.TKAP_E1,
							90.0);
						
						attachAttribute(
							newAsset,
							SonotecAttributes.TKAP_E2,
							90.0);
	
					}
				} else {
					// Every application other than the steam trap check gets heterodyne audio
					// mode, a centre frequency of 40000.0, a band from 25000.0 to 65000.0 and a
					// sample time of 0.004.
					attachAttribute(
						newAsset,
						SonotecAttributes.AUDIO_MODE,
						SonotecAudioMode.HETERODYNE.getUrl());
					
					attachAttribute(
						newAsset,
						SonotecAttributes.HETERODYNE_CENTERFREQUENCY,
									40000.0);

							attachAttribute(
						newAsset,
						SonotecAttributes.BANDPASS_LOWER_LIMIT,
									25000.0);

							attachAttribute(
						newAsset,
						SonotecAttributes.BANDPASS_UPPER_LIMIT,
									65000.0);

							attachAttribute(
						newAsset,
						SonotecAttributes.ITEM_SAMPLE_TIME,
									0.004);

						}
					}
					// This is the only attribute written for every asset, whether or not it has a
					// template.
					attachAttribute(
						newAsset,
						SonotecAttributes.MEASUREMENT_APPLICATION,
						application.getUrl());

					return newAsset;
		}
	}

	private String getDefaultKpiFromApplication(
		MeasurementApplication application) {
		return application == MeasurementApplication.BEARING_CHECK ? "st:CF"
			: "st:Leq";
	}

	/**
	 * Each call goes through DAOs.with and inTransaction on its own, passing the value untouched
	 * to setAttributeValue together with the project configuration.
	 */
	private <V> void attachAttribute(AssetEntity asset,
		RegisteredAttribute attribute, V value) {

		DAOs.with(AttributeDAO.class, project.getRealm(),
			dao -> dao.inTransaction(em -> dao.setAttributeValue(asset,
				project.getProjectConfiguration(), attribute, value)));
	}
}
