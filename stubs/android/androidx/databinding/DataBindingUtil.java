// Stand-in for the data-binding runtime's DataBindingUtil, which no registry here serves. It sets
// the activity's content view; no binding is generated for a plain layout, so, as the runtime
// does for one, it returns null.
package androidx.databinding;

import android.app.Activity;

public final class DataBindingUtil {
    private DataBindingUtil() {
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        return null;
    }
}
