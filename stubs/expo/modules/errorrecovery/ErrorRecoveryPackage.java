// Stand-in for the expo-error-recovery Expo module's package class: the real one comes only as an npm package
// built with Gradle. BasePackageList only creates it with no arguments.
package expo.modules.errorrecovery;

import org.unimodules.core.interfaces.Package;

/**
 * Empty class, unlike the real expo-error-recovery package, which creates its module for the app.
 */
public class ErrorRecoveryPackage implements Package {
}
