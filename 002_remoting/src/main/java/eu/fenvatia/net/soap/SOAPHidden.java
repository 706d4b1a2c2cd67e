package eu.fenvatia.net.soap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an operation parameter that is not part of the message: it is left out of the WSDL and the
 * runtime injects it (the {@link SOAPCallCookie} of the call).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface SOAPHidden {
}
