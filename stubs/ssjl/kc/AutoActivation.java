package ssjl.kc;

/**
 * Stand-in for the licence library's online activation service; not the real library. Written
 * from its one caller (SonotecKcEnvironment): it contacts nothing and activates nothing.
 */
public class AutoActivation {

	public AutoActivation(String serviceUrl) {
	}

	/** Always refuses; the key check's ErrStr says why. */
	public boolean AutoActivate(KeyCheck kc, String serial) {
		kc.ErrStr = "no activation service in this build (stand-in)";
		return false;
	}
}
