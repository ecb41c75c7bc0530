/*
 * Static checks that pass each license question on to SonotecKcEnvironment, and derive full access
 * from the two data suite checks.
 */
package de.selsavel.utils;

import de.selsavel.server.sonotec.SonotecKcEnvironment;

public class PermissionUtils {

  public static boolean canUseTKAP() {
    return SonotecKcEnvironment.canUseTKAP();
  }

  public static boolean hasDataSuiteDesktop() {
    return SonotecKcEnvironment.canUseDataSuiteDesktop();
  }

  public static boolean hasDataSuiteServer() {
    return SonotecKcEnvironment.canUseDataSuiteServer();
  }

  public static boolean hasFullAccess() {
    // Either data suite on its own is enough.
    return hasDataSuiteDesktop() || hasDataSuiteServer();
  }
}
