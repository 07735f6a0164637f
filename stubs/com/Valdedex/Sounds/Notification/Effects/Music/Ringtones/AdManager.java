// Stand-in for the ad service's AdManager: the ad service is not rebuilt, so this shows no ad.
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the ad container is hidden so the list takes its room.
 */
final class AdManager {
    static void loadContentAd(Activity activity, LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
