/*
 * Checks that the generated BasePackageList lists exactly ten Expo packages, in a fixed order
 * compared by simple class name, and that the list it returns cannot be added to.
 */
package br.com.beltebex.digitalksex2023.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.unimodules.core.interfaces.Package;

public class BasePackageListTest {

    @Test
    public void listsTheTenExpoPackagesInOrderAndRefusesAdd() {
        List<Package> packages = new BasePackageList().getPackageList();
        List<String> names = new ArrayList<>();
        for (Package expoPackage : packages) {
            names.add(expoPackage.getClass().getSimpleName());
        }
        // The names are compared in order, so reordering the generated list fails this test.
        assertEquals(List.of("ApplicationPackage", "ConstantsPackage", "ErrorRecoveryPackage", "FileSystemPackage",
                "FontLoaderPackage", "ImageLoaderPackage", "KeepAwakePackage", "LocalizationPackage",
                "SplashScreenPackage", "UpdatesPackage"), names);
        try {
            // Adding any element must throw UnsupportedOperationException. Reaching fail() means
            // the list was mutable.
            packages.add(packages.get(0));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
