// Stand-in for the expo-file-system Expo module's package class: the real one comes only as an npm package
// built with Gradle. BasePackageList only creates it with no arguments.
package expo.modules.filesystem;

import org.unimodules.core.interfaces.Package;

/**
 * Empty class, unlike the real expo-file-system package, which creates its modules for the app.
 */
public class FileSystemPackage implements Package {
}
