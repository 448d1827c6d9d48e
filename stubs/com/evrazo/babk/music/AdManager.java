// Stand-in for the app's ad service (not rebuilt): shows no ad.
package com.evrazo.babk.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /**
     * The ad slot stays empty and takes no room.
     */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
