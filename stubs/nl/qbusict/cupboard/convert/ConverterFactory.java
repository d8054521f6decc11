// Stand-in for the old Cupboard API (which Maven Central does not serve), written for this project.
package nl.qbusict.cupboard.convert;

import java.util.Map;

/**
 * Creates the Converter for one entity class. ConverterHolder calls this once per class, passing
 * the map of all registered entity classes of the owning Cupboard.
 */
public interface ConverterFactory {
    <T> Converter<T> newConverter(Class<T> entityClass, Map<Class<?>, ConverterHolder<?>> entities);
}
