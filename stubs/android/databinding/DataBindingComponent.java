/* Stand-in for the DataBindingComponent the data binding compiler generates (the app binds no adapters, so it is empty). */
package android.databinding;

public interface DataBindingComponent {
}
