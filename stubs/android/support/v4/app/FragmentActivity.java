// Stand-in for the Android support library's FragmentActivity: only the custom
// non-configuration-instance hook, reached through the framework's config-change call.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
