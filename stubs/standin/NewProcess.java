/*
 * Part of the AppCan host stand-in: what a new process of the app gives, in one JVM. Robolectric
 * keeps the app's classes loaded from one test to the next; this puts the static fields of the
 * plug-in's classes back to the values they had when first loaded, as a new process would.
 */
package standin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class NewProcess {
    private static final String PACKAGE = "com.mivato";
    private static List<Object[]> loaded;
    /**
     * What the earlier processes held. A real process ends without running finalizers; kept here,
     * no finalizer of theirs (LedoBleSDK.finalize calls exitSDK) runs into a later process.
     */
    private static final List<Object> ended = new ArrayList<>();

    /**
     * The first call only loads the plug-in's classes and records their non-final static fields.
     * Each later call puts those first values back and empties any Collection among them. Objects
     * behind final fields, and other reused objects, keep their changes, unlike in a new process.
     */
    static void reset() {
        if (loaded == null) {
            loaded = snapshot();
            return;
        }
        for (Object[] f : loaded) {
            try {
                Field field = (Field) f[0];
                ended.add(field.get(null));
                field.set(null, f[1]);
                if (f[1] instanceof Collection) {
                    ((Collection<?>) f[1]).clear();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Loads every class of the plug-in and keeps its static fields' first values. */
    private static List<Object[]> snapshot() {
        List<Object[]> fields = new ArrayList<>();
        ClassLoader loader = NewProcess.class.getClassLoader();
        File dir = new File(com.mivato.ELBtSDK.class.getResource("ELBtSDK.class").getPath()).getParentFile();
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            if (!name.endsWith(".class")) {
                continue;
            }
            try {
                Class<?> c = Class.forName(PACKAGE + "." + name.substring(0, name.length() - 6), true, loader);
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        fields.add(new Object[] {f, f.get(null)});
                    }
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException(name, e);
            }
        }
        return fields;
    }
}
