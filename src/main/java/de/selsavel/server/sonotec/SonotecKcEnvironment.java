/*
 * Keeps the process-wide license key check in static state: init creates the KeyCheck and
 * AutoActivation objects, opens and initializes the key service, and only then sets initialized.
 * Every query, activate and deactivate returns false, or an empty string, until init has succeeded
 * once; close and shutdown use kc directly and do not reset the flag.
 */
package de.selsavel.server.sonotec;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssjl.kc.AutoActivation;
import ssjl.kc.KeyCheck;

public class SonotecKcEnvironment {
	private static final Logger logger = LoggerFactory.getLogger(SonotecKcEnvironment.class);

	private static boolean initialized = false;
	protected static KeyCheck kc;
	protected static AutoActivation kcaa;

	private static final int DATASUITE_DESKTOP = 1;
	private static final int TKAP = 2;
	private static final int DATASUITE_VIEWER_DESKTOP = 3;
	private static final int DATASUITE_SERVER = 15;
	private static final int BEARINGEXPERT = 4;
	private static final int PROJECTS = 30;
	private static final int TWLP = 30;

	public static boolean init() {

		// kc and kcaa are assigned before the open checks, so both exist even when init then
		// returns false.
		kc = new KeyCheck(1720185709, 3, 0, 0, "KEYCHECK_PRODUCT_KEY_PLACEHOLDER", System.getProperty("user.dir") + File.separator);

		logger.debug("KC loction: {}", 0);
		logger.debug("KC user dir: {}", System.getProperty("user.dir"));
		kc.RegIDFormat = 6;
		kcaa = new AutoActivation("http://activate.licensing.example/service.asmx");

		if (!kc.OpenKeySrv(0)) {
			logger.error("KeyCheck service can't be opened: {}", kc.ErrStr);
			return false;
		}
		if (!kc.InitLicKey()) {
			logger.error("KeyCheck service can't be initialized: {}", kc.ErrStr);
			return false;
		}

		kc.UpdateLimitKey();

		initialized = true;

		return true;
	}

	public static void close() {
		kc.CloseKeySrv(0);
	}

	public static void shutdown() {
		kc.CloseKeySrv(0);
		kc.TerminateKeySrv(0);
	}

	/**
	 * When activation fails, the error log takes the serial's first four characters, so the serial
	 * must have at least four. After a successful activation the key limits are refreshed, and a
	 * failed refresh also returns false.
	 */
	public static boolean activate(String serial) {

		if (!initialized)
			return false;

		if (!kcaa.AutoActivate(kc, serial)) {
			logger.error(String.format("Key starting with %s could not be activated", serial.substring(0, 4)));
			return false;
		}
		if (!kc.UpdateLimitKey()) {
			logger.error("Key limits could not be updated");
			return false;
		}
		return true;
	}

	/**
	 * Returns true once RemakeLicense succeeds; the service is then closed and init run again, and
	 * init's result is not passed on.
	 */
	public static boolean deactivate() {

		if (!initialized)
			return false;

		if (!kc.RemakeLicense()) {
			logger.error("Could not remake license");
			return false;
		}
		close();
		init();
		return true;
	}

	/**
	 * Each canUse check grants the module when it is enabled on the key or when the key is not
	 * registered at all. PROJECTS and TWLP share the same module number, so those two checks give
	 * the same answer.
	 */
	public static boolean canUseProjects() {

		if (!initialized)
			return false;

		return kc.IsModuleEnabled(PROJECTS) || !kc.IsRegistered();
	}

	public static boolean canUseTKAP() {

		if (!initialized)
			return false;

		return kc.IsModuleEnabled(TKAP) || !kc.IsRegistered();
	}

	public static boolean canUseDataSuiteDesktop() {

		if (!initialized)
			return false;

		return kc.IsModuleEnabled(DATASUITE_DESKTOP) || !kc.IsRegistered();
	}

	public static boolean canUseDataSuiteServer() {

		if (!initialized)
			return false;

		return kc.IsModuleEnabled(DATASUITE_SERVER) || !kc.IsRegistered();
	}

	public static boolean canUseDataSuiteViewerDesktop() {

		if (!initialized)
			return false;

		return kc.IsModuleEnabled(DATASUITE_VIEWER_DESKTOP) || !kc.IsRegistered();
	}

	public static boolean canUseTWLP() {

		if (!initialized)
			return false;

		return kc.IsModuleEnabled(TWLP) || !kc.IsRegistered();
	}

	public static boolean canUseBearingExpert() {

		if (!initialized)
			return false;

		return kc.IsModuleEnabled(BEARINGEXPERT) || !kc.IsRegistered();
	}

	public static String getMeasurementPointLimit() {

		if (!initialized)
			return "";

		return kc.GetKeyData(0, 63);
	}
}
