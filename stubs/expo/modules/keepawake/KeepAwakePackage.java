// Stand-in for the expo-keep-awake Expo module's package class: the real one comes only as an npm package
// built with Gradle. BasePackageList only creates it with no arguments.
package expo.modules.keepawake;

import org.unimodules.core.interfaces.Package;

/**
 * Empty class, unlike the real expo-keep-awake package, which creates its modules for the app.
 */
public class KeepAwakePackage implements Package {
}
