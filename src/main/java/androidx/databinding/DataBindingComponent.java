package androidx.databinding;

/**
 * What the data binding compiler generates in every app (one getter per @BindingAdapter class);
 * the app has no instance binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
