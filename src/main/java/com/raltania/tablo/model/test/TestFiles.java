package com.raltania.tablo.model.test;

import java.io.File;

/**
 * Use this to obtain files in the <pre>test</pre> folder.
 * <p>
 *     Using this class is more likely to provide a project-independent interface to test
 *     assets, especially JSON sample files.
 * </p>
 */
public final class TestFiles {

    public static File getTestAssets() {
        // The default is the module of the working directory, which always resolves to
        // "src/test/assets".
        return getTestAssets(getModule());
    }

    public static File getTestAssets(String module) {
        final String curModule = getModule();
        // Paths are relative to the working directory, whose folder name is taken as the current
        // module.
        if (curModule.equals(module)) {
            return new File("src/test/assets");
        } else if (curModule.equals("tablo-android")) {
            return new File(module + "/src/test/assets");
        }
        return new File("../" + module + "/src/test/assets");
    }

    public static File getTestAssetFile(String path) {
        return new File(getTestAssets("model"), path);
    }

    public static File getTestAssetFile(String module, String path) {
        return new File(getTestAssets(module), path);
    }

    /**
     * The empty-path File resolves to the working directory, so this returns its folder name.
     */
    private static String getModule() {
        return new File("").getAbsoluteFile().getName();
    }

}
