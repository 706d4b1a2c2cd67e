package eu.fenvatia.serialization.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean accessor: a property whose getter or setter carries it is neither written nor read
 * by XMLSerializer.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XMLIgnore {
}
