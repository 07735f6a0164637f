// Stand-in for android.support.v4.view.g, an obfuscated support-library helper that can't be had:
// it hands on to the real MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Starts and stops a menu item's progress by expanding and collapsing its action view, a progress
 * bar in the menu.
 */
public final class g {

    /**
     * Expands the item's action view, showing its progress bar.
     */
    public static void b(MenuItem item) {
        MenuItemCompat.expandActionView(item);
    }

    /**
     * Collapses the item's action view, showing the plain item again.
     */
    public static void a(MenuItem item) {
        MenuItemCompat.collapseActionView(item);
    }
}
