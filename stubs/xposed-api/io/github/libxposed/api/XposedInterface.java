// Stands in for the Xposed framework's API (io.github.libxposed.api), which a real module gets
// from the framework at run time; only the members GalleryHook uses.
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {
    enum ExceptionMode { DEFAULT, PROTECTIVE }

    interface Chain {
        Object proceed() throws Throwable;

        Object getThisObject();

        List<Object> getArgs();
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    HookBuilder hook(Method origin);

    void detach();
}
