// Stand-in for the Expo unimodules core Package interface: the real one comes only as an npm
// package built with Gradle. BasePackageList uses it only as the type of its list.
package org.unimodules.core.interfaces;

/**
 * Declares no methods, unlike the unimodules Package interface, which declares the module factory
 * methods.
 */
public interface Package {
}
