package ssjl.kc;

/**
 * Stand-in for the licence library's key check; not the real library. Written from its one
 * caller (SonotecKcEnvironment) and it always refuses: the key service never opens, no licence
 * key initialises, no module is enabled and the key reads as registered, so every licence check
 * of the caller stays false. Nothing (setting, date, key, environment) changes that.
 */
public class KeyCheck {

	private static final String REFUSED = "no licence key service in this build (stand-in)";

	/** Why the last call failed. */
	public String ErrStr = "";

	/** Format of the registration id; kept but unused. */
	public int RegIDFormat;

	public KeyCheck(int productId, int major, int minor, int build, String productKey, String location) {
	}

	public boolean OpenKeySrv(int slot) {
		return refuse();
	}

	public boolean InitLicKey() {
		return refuse();
	}

	public boolean UpdateLimitKey() {
		return refuse();
	}

	public boolean RemakeLicense() {
		return refuse();
	}

	public boolean CloseKeySrv(int slot) {
		return refuse();
	}

	public boolean TerminateKeySrv(int slot) {
		return refuse();
	}

	public boolean IsModuleEnabled(int module) {
		return false;
	}

	/** Reads as registered, so a module check needs an enabled module, and none is. */
	public boolean IsRegistered() {
		return true;
	}

	public String GetKeyData(int block, int field) {
		return "";
	}

	private boolean refuse() {
		ErrStr = REFUSED;
		return false;
	}
}
