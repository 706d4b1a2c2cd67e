/*
 * Caches one class loader per library directory path, so repeated requests share the loaded
 * classes. getClassLoader is synchronized over the static map, so concurrent first calls for one
 * path build a single loader.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

public class ClassLoaderRegistry
{
	/**
	 * Keys are the path strings as given, so "lib" and "lib/" name the same directory but get
	 * separate loaders.
	 */
	private static final HashMap<String, ClassLoader> registry = new HashMap<String, ClassLoader>();

        public synchronized static ClassLoader getClassLoader(String libPath) throws MalformedURLException, FileNotFoundException
        {
                // add each file in libPath to a class loader and register it
                if (!registry.containsKey(libPath))
                {
                        ArrayList<URL> urls = new ArrayList<URL>();

                        File libDir = new File(libPath);

                        // Every file in the directory is added, not just JARs. A path that is not
                        // a directory throws and caches nothing, so a later call tries again.
                        if (libDir.isDirectory())
                        {
                                for (File f : libDir.listFiles())
                                {
                                        urls.add(f.toURI().toURL());
                                }

                                URLClassLoader ucl = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader());
                                registry.put(libPath, ucl);
                                return ucl;
                        } else
                                throw new FileNotFoundException("Cannot find lib path: " + libPath);

                } else
                {
                        return registry.get(libPath);
                }
        }
}
