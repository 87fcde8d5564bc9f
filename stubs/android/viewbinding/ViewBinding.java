/* Stand-in for android.viewbinding.ViewBinding (no artifact here; data binding 9.5.0's ViewDataBinding implements it). */
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
