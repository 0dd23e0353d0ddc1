package androidx.databinding;

/**
 * The binding component that the data binding compiler would generate; the app binds no custom
 * adapters, so it is empty.
 */
public interface DataBindingComponent {
}
