/*
 * Finds the name of the Java module that holds a continuation's class, using reflection so it also
 * runs where the module API is absent. The first call looks up Class.getModule,
 * Module.getDescriptor and ModuleDescriptor.name and caches them in a static ModuleCache. Later
 * calls chain those three invocations, returning null as soon as any step yields null.
 */
package app.coroutine;

import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.jvm.internal.Intrinsics;
import java.lang.reflect.Method;

final class ModuleNameResolver {
    private static final ModuleCache FALLBACK;
    public static final ModuleNameResolver INSTANCE;
    /**
     * Null until the first lookup; afterwards holds either the found methods or FALLBACK.
     */
    private static ModuleCache cache;

    static {
        INSTANCE = new ModuleNameResolver();
        FALLBACK = new ModuleCache(null, null, null);
    }

    private ModuleNameResolver() {
    }

    // Looks up the module reflection methods once; FALLBACK marks them as unavailable
    private final ModuleCache buildModuleCache(BaseContinuationImpl continuation) {
        ModuleCache moduleCache;
        try {
            Method method = Class.class.getDeclaredMethod("getModule", new Class[0]);
            // The module classes are loaded through the continuation's own class loader; a null
            // loader, as for bootstrap classes, throws inside the try and leads to FALLBACK.
            Method method1 = continuation.getClass().getClassLoader().loadClass("java.lang.Module").getDeclaredMethod("getDescriptor", new Class[0]);
            Method method2 = continuation.getClass().getClassLoader().loadClass("java.lang.module.ModuleDescriptor").getDeclaredMethod("name", new Class[0]);
            cache = moduleCache = new ModuleCache(method, method1, method2);
        }
        catch (Exception exception) {
            // Any lookup failure, such as NoSuchMethodException on a runtime without modules, is
            // cached, so later calls return null without retrying.
            cache = moduleCache = FALLBACK;
        }
        return moduleCache;
    }

    public final String getModuleName(BaseContinuationImpl continuation) {
        try {
            Intrinsics.checkNotNullParameter(continuation, "continuation");
            ModuleCache moduleCache = cache;
            if (moduleCache == null) {
                moduleCache = this.buildModuleCache(continuation);
            }
            // Compared by identity, so only the shared FALLBACK instance means unavailable.
            if (moduleCache == FALLBACK) {
                return null;
            }
            Method method = moduleCache.getModuleMethod;
            Object module = method != null ? method.invoke(continuation.getClass()) : null;
            if (module == null) {
                return null;
            }
            Method descriptorMethod = moduleCache.getDescriptorMethod;
            Object descriptor = descriptorMethod != null ? descriptorMethod.invoke(module) : null;
            if (descriptor == null) {
                return null;
            }
            Method nameMethod = moduleCache.nameMethod;
            Object name = nameMethod != null ? nameMethod.invoke(descriptor) : null;
            // An unnamed module has a null descriptor and ends at the null return above, so only
            // named modules reach here.
            return name instanceof String ? (String) name : null;
        } catch (Throwable throwable) {
            // The helper is declared to return RuntimeException only so this throw statement
            // compiles; it throws before ever returning.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows the original throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class ModuleCache {
        public final Method getDescriptorMethod;
        public final Method getModuleMethod;
        public final Method nameMethod;

        public ModuleCache(Method method, Method method2, Method method3) {
            this.getModuleMethod = method;
            this.getDescriptorMethod = method2;
            this.nameMethod = method3;
        }
    }

}
