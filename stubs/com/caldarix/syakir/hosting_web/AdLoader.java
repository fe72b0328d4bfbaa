/*
 * Stand-in for the ad network's loader, which is outside code not part of this project. It loads
 * no ads: the ad layout is left empty.
 */
package com.caldarix.syakir.hosting_web;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    private AdLoader() {
    }

    /** Would place a content ad in layout; the stand-in only leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    /** Would drop the network's loaded-ad state; the stand-in keeps none. */
    public static void reset() {
    }
}
