package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Base of the app's screens. It owns the parts every screen shares, so a subclass only supplies
 * its layout and answers the questions below: the toolbar as support action bar with an up arrow,
 * the toolbar colours handed to onToolbarSwatchReady, the status bar colour, and a hook that runs
 * after the first layout so that slow work such as ads never holds up the first frame.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers questions about the app theme by its resource name, so a screen can adapt to the
     * theme family without knowing its resource id.
     */
    static class ThemeChecker {
        /**
         * True when the resource entry name of the application theme contains the word, ignoring
         * case; for example "material" matches a theme named "MaterialLight".
         */
        boolean isTheme(Context context, String name) {
            int themeResId = context.getApplicationInfo().theme;
            if (themeResId == 0) {
                return false;
            }
            String themeName = context.getResources().getResourceEntryName(themeResId);
            return themeName.toLowerCase().contains(name.toLowerCase());
        }
    }

    /**
     * Posts onDelayedAdLoad after a layout pass. A later pass before it runs replaces the pending
     * post, so the hook runs once the layout has settled; the base onDelayedAdLoad then detaches
     * this listener.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener firstLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View decorView = getWindow().getDecorView();
                    decorView.removeCallbacks(delayedAdLoadRunnable);
                    decorView.post(delayedAdLoadRunnable);
                }
            };

    private final Runnable delayedAdLoadRunnable = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Calls setContentView() first, because the toolbar is looked up in the layout it inflates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        // The status bar colour can be set from Lollipop on; earlier systems keep theirs.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColorAttr(this, R.attr.colorPrimaryDark));
        }

        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(firstLayoutListener);
    }

    /**
     * The toolbar colour is the primary colour of the toolbar theme, and the accent its contrast
     * colour; both are -1 without a toolbar theme. Called here, after onCreate, so the subclass
     * has all its views when it recolours them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int swatchColor = -1;
        int accent = -1;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            swatchColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            accent = ThemeUtils.getContrastColor(swatchColor);
        }
        onToolbarSwatchReady(swatchColor, accent);
    }

    /**
     * The up arrow only shows when the parent is reachable, and it simply closes this screen,
     * which returns to the one that opened it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the title on the support action bar when there is one, else on the window.
     */
    public void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        else {
            setTitle(titleResId);
        }
    }

    /**
     * A screen that colours its window itself returns false.
     */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /**
     * Runs once after the first layout. The base detaches the layout listener that posts it, so
     * overrides call super.
     */
    public void onDelayedAdLoad() {
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(firstLayoutListener);
    }

    /**
     * By default the toolbar title takes the accent, so it stays readable on the toolbar colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int accent) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && accent != -1) {
            toolbar.setTitleTextColor(accent);
        }
    }

    /**
     * Finishes the options menu that the caller inflated. With tintIcons the item icons take the
     * contrast colour of the toolbar theme, so dark icons stay visible on a dark toolbar. Returns
     * true so that the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tintIcons && toolbarTheme != 0) {
            int iconColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            for (int i = 0; i < menu.size(); ++i) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return true;
    }

    /**
     * Inflates the screen's layout; called by onCreate before the toolbar is set up.
     */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The class names, relative to the package, of the screens that can be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();
}
