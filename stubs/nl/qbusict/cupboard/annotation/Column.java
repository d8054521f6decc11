// Stand-in for the old Cupboard API (which Maven Central does not serve), written for this project.
package nl.qbusict.cupboard.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database column an entity field maps to. Read by DefaultConverterFactory when it was
 * created with useAnnotations = true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String value();
}
