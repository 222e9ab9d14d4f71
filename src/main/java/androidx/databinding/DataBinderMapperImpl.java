package androidx.databinding;

/** The app-wide mapper that data binding generates in an app build: hands lookups to the app's mapper. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.ralnotor.troposphere.clinad.DataBinderMapperImpl());
  }
}
