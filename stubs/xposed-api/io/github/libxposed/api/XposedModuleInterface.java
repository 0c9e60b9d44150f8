// Stands in for the Xposed framework's API (io.github.libxposed.api), which a real module gets
// from the framework at run time; only the members GalleryHook uses.
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        boolean isFirstPackage();

        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
