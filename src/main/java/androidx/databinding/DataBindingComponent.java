package androidx.databinding;

/**
 * The binding component type that the data-binding compiler normally generates in each app (it is
 * not part of databinding-runtime). The app's layouts use no binding adapters that need instance
 * methods, so it declares nothing.
 */
public interface DataBindingComponent {
}
