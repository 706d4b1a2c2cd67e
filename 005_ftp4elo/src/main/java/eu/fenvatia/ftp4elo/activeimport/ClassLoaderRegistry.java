package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registry for Custom-Classloaders that are used to daemon triggered actions.
 */
public class ClassLoaderRegistry {

    /**
     * Guarded by the class lock of getClassLoader. Entries are never removed, so each loader lives
     * for the whole process.
     */
    private static final HashMap<String, ClassLoader> registry = new HashMap<String, ClassLoader>();

    /**
     * Gets or creates a classloader that is defined for a given library path.
     * The classloader is cached per library path and reused on later calls.
     *
     * @throws FileNotFoundException if the library path is not a directory
     */
    public static synchronized ClassLoader getClassLoader(String libPath) throws MalformedURLException, FileNotFoundException {
        // Keyed by the exact path string, so "lib" and "lib/" get separate loaders.
        if (!registry.containsKey(libPath)) {
            ArrayList<URL> urls = new ArrayList<URL>();
            File libDir = new File(libPath);
            if (libDir.isDirectory()) {
                // Every entry in the directory becomes a classpath URL, jars and subdirectories
                // alike. Nested directories are not searched, and the order depends on listFiles.
                for (File f : libDir.listFiles()) {
                    urls.add(f.toURI().toURL());
                }
                // The parent is the system class loader, which URLClassLoader uses by default.
                URLClassLoader ucl = new URLClassLoader(urls.toArray(new URL[0]));
                registry.put(libPath, ucl);
                return ucl;
            } else {
                throw new FileNotFoundException("Cannot find lib path: " + libPath);
            }
        }
        return registry.get(libPath);
    }
}
