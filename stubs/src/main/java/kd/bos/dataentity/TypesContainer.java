/*
 * Stand-in for the platform's type container: classes and instances by full class name. A new
 * instance per createInstance call; one shared instance per name from getOrRegisterSingletonInstance,
 * which may be called again (for other names) while an instance is being built, since service
 * constructors look up other services.
 */
package kd.bos.dataentity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new HashMap<>();

    private TypesContainer() {
    }

    /** The class of that name; fails when there is none. */
    public static Class<?> getOrRegister(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, true, loader != null ? loader : TypesContainer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + className, e);
        }
    }

    /** A new instance of the class, built with its no-argument constructor. */
    public static Object createInstance(String className) {
        Class<?> type = getOrRegister(className);
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("cannot create " + className, cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /**
     * The one shared instance of the class. The lock is re-entrant, so an instance being built may
     * look up other singletons; the instance is registered once its constructor has returned.
     */
    public static Object getOrRegisterSingletonInstance(String className) {
        synchronized (SINGLETONS) {
            Object instance = SINGLETONS.get(className);
            if (instance == null) {
                instance = createInstance(className);
                Object raced = SINGLETONS.putIfAbsent(className, instance);
                if (raced != null) {
                    instance = raced;
                }
            }
            return instance;
        }
    }
}
