/*
 * Adds the app's generated binding mapper as the only child of this merged mapper, so every
 * data-binding lookup reaches it.
 */
package androidx.databinding;

/**
 * The merged mapper that DataBindingUtil instantiates by this name. It holds the app's own mapper,
 * com.lanmetra.thechurchapp.DataBinderMapperImpl, which brings in the library mappers it depends
 * on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.lanmetra.thechurchapp.DataBinderMapperImpl());
    }
}
