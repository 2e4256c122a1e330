package com.cynelor.laguratihpurwasih;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever loaded, so the content-ad
 * layout stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    static void onActivityRestart() {
    }
}
