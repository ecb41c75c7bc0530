/*
 * Checks that when every licence call is refused, init, activate and deactivate all report
 * failure, and every module permission in PermissionUtils and SonotecKcEnvironment reads false. It
 * also shows that the steam-trap default KPIs of the asset details widget then shrink to st:Leq
 * alone.
 */
package de.selsavel;

import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.sonotec.SonotecKcEnvironment;
import de.selsavel.utils.DefaultKpiUtils;
import de.selsavel.utils.PermissionUtils;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The licence check, whose licence library stand-in refuses everything. */
class LicenceTest {

	@Test
	void refusedLicenceLocksEveryModule() {
		assertFalse(SonotecKcEnvironment.init());
		assertFalse(SonotecKcEnvironment.activate("ABCD-1234"));
		assertFalse(SonotecKcEnvironment.deactivate());
		assertFalse(PermissionUtils.canUseTKAP());
		assertFalse(PermissionUtils.hasDataSuiteDesktop());
		assertFalse(PermissionUtils.hasDataSuiteServer());
		assertFalse(PermissionUtils.hasFullAccess());
		assertFalse(SonotecKcEnvironment.canUseProjects());
		assertFalse(SonotecKcEnvironment.canUseBearingExpert());
		assertEquals("", SonotecKcEnvironment.getMeasurementPointLimit());
		// without the TKAP module the steam-trap defaults fall back to the one default KPI
		DefaultKpiUtils defaults = new DefaultKpiUtils();
		// Defaults still exist for this widget and application; only their content falls back.
		assertTrue(defaults.hasDefaultKpis("AbstractAssetDetailsWidget", "sonotec:SteamTrapCheck"));
		assertEquals(Set.of("st:Leq"), defaults.getDefaultKpis("AbstractAssetDetailsWidget", "sonotec:SteamTrapCheck"));
	}
}
