// Stands in for the Xposed framework's API (io.github.libxposed.api), which a real module gets
// from the framework at run time; only the members GalleryHook uses.
package io.github.libxposed.api;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface framework;

    public final void attachFramework(XposedInterface framework) {
        this.framework = framework;
    }

    @Override
    public final HookBuilder hook(Method origin) {
        return framework.hook(origin);
    }

    @Override
    public final void detach() {
        framework.detach();
    }
}
