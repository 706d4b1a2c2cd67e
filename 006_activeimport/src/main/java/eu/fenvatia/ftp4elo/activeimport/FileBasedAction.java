package eu.fenvatia.ftp4elo.activeimport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action class that works on the files of its import directory. An import dir with such an
 * action needs a valid path (see ImportDir.isFiledBasedJob()), so the annotation is kept at runtime.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FileBasedAction {
}
