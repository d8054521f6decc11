/*
 * Creates and caches a single Converter for one entity class on demand. The factory runs only on
 * the first get call and receives the shared map of holders, so a converter can reach other
 * entities' holders.
 */
package nl.qbusict.cupboard.convert;

import java.util.Map;

public class ConverterHolder<T> {
    private final Class<T>                     mEntityClass;
    private final ConverterFactory             mFactory;
    private final Map<Class<?>, ConverterHolder<?>> mEntities;
    private Converter<T>                        mConverter;

    public ConverterHolder(Class<T> entityClass, ConverterFactory factory,
                           Map<Class<?>, ConverterHolder<?>> entities) {
        this.mEntityClass = entityClass;
        this.mFactory = factory;
        this.mEntities = entities;
    }

    public Converter<T> get() {
        if (mConverter == null) {
            mConverter = mFactory.newConverter(mEntityClass, mEntities);
        }

        return mConverter;
    }
}
