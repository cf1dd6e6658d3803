/*
 * Constructing it registers a single mapper with the merged base class, which then answers every
 * binding lookup through that mapper.
 */
package androidx.databinding;

/**
 * What the data binding compiler generates in every app: DataBindingUtil loads it by name. It
 * adds the app's mapper, which brings the base adapters' mapper as its dependency.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.lanlelor.android.basirly.DataBinderMapperImpl());
    }
}
