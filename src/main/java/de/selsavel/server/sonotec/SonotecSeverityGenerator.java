/*
 * Turns an asset's monitoring data into a priority class. getPriorityClass goes through
 * getOptionalMaxSeverity to the reference variable stored on the asset, which names the KPI used
 * for the rating. A manually stored severity state overrides the KPI thresholds; otherwise the
 * KPI's latest range value picks the class. Per-asset lookups are cached in assetStatus and
 * dropped for the current asset when it is refreshed or its KPI thresholds change, and for all
 * assets on a machine tree icon update. The constructor can register on the event bus, and close
 * unregisters.
 */
package de.selsavel.server.sonotec;

import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.CurrentAssetRefreshed;
import static de.selsavel.tools.DebugTools.entry;
import static de.selsavel.tools.DebugTools.exit;

import de.selsavel.server.SonotecSeverityState;
import de.selsavel.server.SpringContext;
import de.selsavel.server.data.attributes.Attributes.CoreAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.services.KpiRangeService;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.eventbus.BusReceiver;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.events.KPIThresholdsChangedEvent;
import de.selsavel.server.events.MachineTreeIconsUpdateEvent;
import de.selsavel.server.logic.kpi.AbstractSeverityGenerator.KPISeverity;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.KpiRangeValue;
import de.selsavel.server.logic.kpi.SeverityGenerator;
import de.selsavel.server.types.PriorityClass;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage;
import de.selsavel.sonotec.SonotecAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonotecSeverityGenerator implements SeverityGenerator, BusReceiver {
	private static final Logger logger = LoggerFactory.getLogger(SonotecSeverityGenerator.class);

	private final UserInteractionController controller;
	/**
	 * Cache of lookups per asset, filled lazily by status and removed only as a whole entry or all
	 * at once.
	 */
	private final Map<AssetEntity, AssetStatus> assetStatus = new HashMap<>();
	private UUID busId;
	private final KpiRangeService kpiRangeService;
	
	public SonotecSeverityGenerator(UserInteractionController controller) {
		this(controller, true);
	}
	
	public SonotecSeverityGenerator(UserInteractionController controller, boolean registerBusProvider) {
		this.controller = controller;
		controller.addListener(this::clearAsset, CurrentAssetRefreshed);
		if (registerBusProvider)
			busId = BusProvider.get().register(this);
		
		kpiRangeService = SpringContext.getBean(KpiRangeService.class);
	}

	protected KPISeverity getAssetKpiSeverity(AssetEntity asset, String kpi) {
		if (logger.isDebugEnabled())
			logger.debug(entry());
		
		Objects.requireNonNull(kpi);

		// Read fresh on every call, not cached; any state but THRESHOLDS bypasses the KPI ranges.
		SonotecSeverityState severityState = getAssetKpiSeverityState(asset);

		if (severityState != SonotecSeverityState.THRESHOLDS)
			return createKpiSeverityForSeverityState(asset, kpi, severityState);

		KpiRangeValue<Number> latestRangeValue = null;
		boolean kpiEnabled = false;

		// Ranges are cached per asset under KPI_RANGES, not per kpi name, so a later call for the
		// same asset with another kpi reuses the first kpi's ranges until the entry is cleared.
		Optional<AssetKPIRange> kpiRanges = status(asset, StatusKey.KPI_RANGES, () -> kpiRangeService.getKpiRanges(kpi, asset, controller.getCurrentProject()));
		if (kpiRanges.isPresent()) {
			kpiEnabled = kpiRanges.get().isEnabled();
		}

		if (kpiEnabled) {
			Optional<KpiRangeValue<Number>> latestResult = kpiRangeService.getLatestRangeValue(kpi, asset, controller.getCurrentProject());
			if (latestResult.isPresent())
				latestRangeValue = latestResult.get();

		}

		// Disabled or missing ranges give DISABLED, enabled ranges without a latest value give NA,
		// and otherwise SEVERE becomes HIGH, MILD becomes MEDIUM and any other severity LOW.
		PriorityClass pClass = PriorityClass.DISABLED;

		if (kpiEnabled && latestRangeValue != null) {
			switch (latestRangeValue.getRange().getSeverity()) {
			case SEVERE:
				pClass = PriorityClass.HIGH;
				break;
			case MILD:
				pClass = PriorityClass.MEDIUM;
				break;
			default:
				pClass = PriorityClass.LOW;
			}
		} else if (kpiEnabled) {
			pClass = PriorityClass.NA;
		}
		
		if (logger.isDebugEnabled())
			logger.debug(exit());
		return new KPISeverity(kpi, asset, pClass, kpiEnabled, latestRangeValue);
	}

	protected Optional<KPISeverity> getReferenceAssetSeverity(AssetEntity asset) {
		if (logger.isDebugEnabled())
			logger.debug(entry());
		// When no reference variable is stored, the cached empty Optional makes the result empty,
		// which getPriorityClass turns into DISABLED.
		Optional<String> refVar = DAOs.with(AttributeDAO.class, controller.getCurrentProject().getRealm(), aDao -> 
			status(asset, StatusKey.REF_VAR,
				() -> aDao.getAttributeValue(asset, controller.getCurrentProject().getProjectConfiguration(), CoreAttribute.ReferenceVariable, String.class))
		);
		Optional<KPISeverity> result = refVar.map(refName -> getAssetKpiSeverity(asset, refName));
		if (logger.isDebugEnabled())
			logger.debug(exit());
		return result;
	}

	/**
	 * Writes only the stored attribute; the asset's cached REF_VAR and KPI_SEVERITY stay until its
	 * entry is cleared, so severities keep using the old name until then.
	 */
	public void setCurrentRefVar(String refVar) {
		if (controller.getCurrentAsset().isEmpty()) {
			logger.error("no asset present so set reference variable for!");
			return;
		}

		try (AttributeDAO dao = new AttributeDAO(controller.getCurrentProject().getRealm())) {
			dao.inTransaction(em -> dao.setAttributeValue(controller.getCurrentAsset().get(),
				controller.getCurrentProject().getProjectConfiguration(), CoreAttribute.ReferenceVariable, refVar));
		}
	}
	
	private void clearAsset(InteractionControlMessage msg) {
		controller.getCurrentAsset().ifPresent(this::clearAsset);
	}
	
	private enum StatusKey {
		REF_VAR, KPI_RANGES, KPI_SEVERITY
	}

	/**
	 * Maps each StatusKey to its cached Optional; an empty Optional is a cached answer too, not a
	 * missing entry.
	 */
	private class AssetStatus extends HashMap<StatusKey, Optional<?>> {
		private static final long serialVersionUID = 6489364270030315449L;
	}
	
	
	/**
	 * Creates the asset's AssetStatus on first use, runs setter when doCalc says the value is due,
	 * then returns what getter reads.
	 */
	private <T> T status(AssetEntity asset, Function<AssetStatus, T> getter, Predicate<AssetStatus> doCalc, Consumer<AssetStatus> setter) {
		if (!assetStatus.containsKey(asset))
			assetStatus.put(asset, new AssetStatus());
		
		AssetStatus st = assetStatus.get(asset);
		if (doCalc.test(st)) {
			setter.accept(st);
		}
		
		return getter.apply(st);
	}
	
	/** only for values that are {@link Optional}s themselves */
	private <T> T status(AssetEntity asset, StatusKey statusKey, Supplier<T> calc) {
		// A key counts as cached once present, so calc runs at most once per asset and key between
		// clears; a non-Optional result fails the cast in put with a ClassCastException.
		return status(asset, st -> (T) st.get(statusKey), st -> !st.containsKey(statusKey), st -> st.put(statusKey, (Optional<?>) calc.get()));		
	}
	
	private synchronized void clearAsset(AssetEntity asset) {
		Objects.requireNonNull(asset);
		assetStatus.remove(asset);
	}
	
	public Optional<KPISeverity> getOptionalMaxSeverity(AssetEntity asset) {
		if (logger.isDebugEnabled())
			logger.debug(entry());

		// The whole KPISeverity is cached, so its latest range value is not fetched again until
		// the asset's entry is cleared.
		Optional<KPISeverity> result = status(asset, StatusKey.KPI_SEVERITY, () -> 
			getReferenceAssetSeverity(asset)
		);

		if (logger.isDebugEnabled())
			logger.debug(exit());
		return result;
	}

	public SonotecSeverityState getAssetKpiSeverityState(AssetEntity asset) {
		Optional<String> val = Optional.empty();

		try (AttributeDAO dao = new AttributeDAO(controller.getCurrentProject().getRealm())) {
			val = dao.getInTransaction(em -> dao.getAttributeValue(asset, controller.getCurrentProject().getProjectConfiguration(), SonotecAttributes.KPI_SEVERITY_STATE, String.class));
		}

		// A missing attribute, or a string fromUrl cannot map, falls back to THRESHOLDS, so assets
		// without a manual state are rated by their KPI ranges.
		return val.flatMap(SonotecSeverityState::fromUrl).orElse(SonotecSeverityState.THRESHOLDS);
	}

	public KPISeverity createKpiSeverityForSeverityState(AssetEntity asset, String kpi, SonotecSeverityState state) {
		PriorityClass pClass;

		// Both defect states give HIGH, MONITOR gives MEDIUM and OKAY LOW; any other state,
		// THRESHOLDS included, gives DISABLED. The result is always marked enabled and carries no
		// range value.
		switch (state) {
		case DEFECTIVE_LEAKAGE:
			pClass = PriorityClass.HIGH;
			break;
		case DEFECTIVE_BLOCKADE:
			pClass = PriorityClass.HIGH;
			break;
		case MONITOR:
			pClass = PriorityClass.MEDIUM;
			break;
		case OKAY:
			pClass = PriorityClass.LOW;
			break;
		default:
			pClass = PriorityClass.DISABLED;
			break;
		}

		return new KPISeverity(kpi, asset, pClass, true, null);
	}

	public PriorityClass getPriorityClass(AssetEntity asset) {
		return getOptionalMaxSeverity(asset).map(KPISeverity::getPriorityClass).orElse(PriorityClass.DISABLED);
	}

	@Override
	public void messageReceived(SelsavelServerMessage event) {
		// Threshold changes clear only the current asset, while a tree icon update empties the
		// cache for every asset.
		if (event instanceof KPIThresholdsChangedEvent) {
			controller.getCurrentAsset().ifPresent(this::clearAsset);
		} else if (event instanceof MachineTreeIconsUpdateEvent) {
			assetStatus.clear();
		}
	}
	
	@Override
	public void close() {
		BusProvider.get().unregister(busId);
	}

	@Override
	public UserInteractionController getUserInteractionController() {
		return controller;
	}
}
