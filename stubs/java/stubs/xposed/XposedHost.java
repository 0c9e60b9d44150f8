// Stands in for the Xposed framework's side in an app process: it loads the modules named by
// META-INF/xposed/java_init.list whose scope.list holds the app's package, calls onModuleLoaded and
// onPackageReady, starts the app's Application, records each hook and runs hooked methods through
// their interceptors. The JVM can't patch methods, so hooked methods reach their hooks through
// invoke() or call().
package stubs.xposed;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedInterface.ExceptionMode;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * start() sets the shared static current, which the static invoke() and call() read to find the
 * hooks each module registered through its framework(); run() picks the matching hooks in the
 * order they were added, and proceed() walks them, each Link's proceed() moving one index further
 * until the original is called. Each start() replaces current, so only the latest started host is
 * seen by those calls.
 */
public final class XposedHost {
    private static final int API_VERSION = 101;
    private static volatile XposedHost current;

    public final List<XposedModule> modules = new ArrayList<>();
    public final List<XposedModule> detached = new ArrayList<>();
    public final List<Hook> hooks = new ArrayList<>();
    public final List<Throwable> errors = new ArrayList<>();
    public Application application;

    public interface Original {
        Object call() throws Throwable;
    }

    public static final class Hook {
        public final XposedModule module;
        public final Method method;
        public ExceptionMode mode = ExceptionMode.DEFAULT;
        public XposedInterface.Hooker hooker;

        Hook(XposedModule module, Method method) {
            this.module = module;
            this.method = method;
        }
    }

    /** Starts the app process: loads the modules scoped to packageName, then its Application on base. */
    public static XposedHost start(String processName, String packageName, Context base) throws Exception {
        XposedHost host = new XposedHost();
        current = host;
        ClassLoader loader = XposedHost.class.getClassLoader();
        // A class loader may list one entry file more than once.
        for (String name : Collections.list(loader.getResources("META-INF/xposed/java_init.list")).stream()
            .map(URL::toString).distinct().collect(Collectors.toList())) {
            URL entry = new URL(name);
            Properties prop = new Properties();
            try (InputStream in = new URL(entry, "module.prop").openStream()) {
                prop.load(in);
            }
            if (Integer.parseInt(prop.getProperty("minApiVersion", "0")) > API_VERSION) continue;
            if (!lines(new URL(entry, "scope.list")).contains(packageName)) continue;
            for (String className : lines(entry)) {
                XposedModule module = (XposedModule) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                module.attachFramework(host.framework(module));
                module.onModuleLoaded(() -> processName);
                host.modules.add(module);
            }
        }
        host.packageReady(packageName, true);
        // A bare Application whose only change is the package name stands in here, where Android
        // would create the Application class named in the app's manifest.
        host.application = new Application() {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        invoke(Application.class.getDeclaredMethod("attach", Context.class), host.application, base);
        return host;
    }

    /** A package loaded into the process; only the first one is the app's own. */
    public void packageReady(String packageName, boolean first) {
        for (XposedModule module : new ArrayList<>(modules)) {
            if (detached.contains(module)) continue;
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                public String getPackageName() {
                    return packageName;
                }

                public boolean isFirstPackage() {
                    return first;
                }

                public ClassLoader getClassLoader() {
                    // Every package gets this harness's own class loader here, whereas the real
                    // framework hands modules the class loader that loaded that package.
                    return XposedHost.class.getClassLoader();
                }
            });
        }
    }

    /** Calls method through its hooks; the original is the method itself, called by reflection. */
    public static Object invoke(Method method, Object thisObject, Object... args) {
        method.setAccessible(true);
        return run(hook -> hook.method.equals(method), thisObject, args, () -> {
            try {
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /** Runs the body of owner's method name through the hooks on that method. */
    public static Object call(Class<?> owner, String name, Object thisObject, Original original, Object... args) {
        return run(hook -> hook.method.getDeclaringClass() == owner && hook.method.getName().equals(name)
            && hook.method.getParameterCount() == args.length, thisObject, args, original);
    }

    private static Object run(Predicate<Hook> match, Object thisObject, Object[] args, Original original) {
        XposedHost host = current;
        List<Hook> chain = host == null ? List.of() : host.hooks.stream().filter(match).collect(Collectors.toList());
        try {
            return proceed(host, chain, 0, thisObject, Arrays.asList(args), original);
        } catch (Throwable t) {
            throw XposedHost.<RuntimeException>rethrow(t);
        }
    }

    private static Object proceed(XposedHost host, List<Hook> chain, int index, Object thisObject, List<Object> args, Original original) throws Throwable {
        if (index == chain.size()) return original.call();
        Hook hook = chain.get(index);
        Link link = new Link(host, chain, index, thisObject, args, original);
        try {
            return hook.hooker.intercept(link);
        } catch (Throwable t) {
            // PROTECTIVE: the interceptor's own failure is logged and the original result stands;
            // an exception thrown by the original itself still reaches the caller.
            if (hook.mode != ExceptionMode.PROTECTIVE || t == link.thrown) throw t;
            Log.e("XposedHost", "Hook on " + hook.method + " failed", t);
            host.errors.add(t);
            return link.proceeded ? link.result : link.proceed();
        }
    }

    private static final class Link implements XposedInterface.Chain {
        final XposedHost host;
        final List<Hook> chain;
        final int index;
        final Object thisObject;
        final List<Object> args;
        final Original original;
        boolean proceeded;
        Object result;
        Throwable thrown;

        Link(XposedHost host, List<Hook> chain, int index, Object thisObject, List<Object> args, Original original) {
            this.host = host;
            this.chain = chain;
            this.index = index;
            this.thisObject = thisObject;
            this.args = args;
            this.original = original;
        }

        public Object proceed() throws Throwable {
            proceeded = true;
            try {
                return result = XposedHost.proceed(host, chain, index + 1, thisObject, args, original);
            } catch (Throwable t) {
                thrown = t;
                throw t;
            }
        }

        public Object getThisObject() {
            return thisObject;
        }

        public List<Object> getArgs() {
            return args;
        }
    }

    private XposedInterface framework(XposedModule module) {
        return new XposedInterface() {
            public HookBuilder hook(Method origin) {
                Hook hook = new Hook(module, origin);
                return new HookBuilder() {
                    public HookBuilder setExceptionMode(ExceptionMode mode) {
                        hook.mode = mode;
                        return this;
                    }

                    public void intercept(Hooker hooker) {
                        hook.hooker = hooker;
                        hooks.add(hook);
                    }
                };
            }

            public void detach() {
                detached.add(module);
                hooks.removeIf(hook -> hook.module == module);
            }
        };
    }

    private static List<String> lines(URL url) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            return reader.lines().map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
