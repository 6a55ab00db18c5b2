// Stand-in for the expo-updates Expo module's package class: the real one comes only as an npm package
// built with Gradle. BasePackageList only creates it with no arguments.
package expo.modules.updates;

import org.unimodules.core.interfaces.Package;

/**
 * Empty class, unlike the real expo-updates package, which creates its modules for the app.
 */
public class UpdatesPackage implements Package {
}
