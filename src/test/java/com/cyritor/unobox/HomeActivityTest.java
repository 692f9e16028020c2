/*
 * Robolectric tests for the home screen. start registers fake launchable apps with the shadow
 * package manager and then brings HomeActivity up from a HOME intent. Preferences are written
 * before start because the activity reads them in onCreate and onResume. The helpers locate tiles
 * by adapter position, wait for Glide to deliver images, compare centre pixels with theme
 * drawables, and inject D-pad key events. Tests read the static allApps only after start, because
 * the activity fills it.
 */
package com.cyritor.unobox;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewRootImpl;

import weather.WeatherServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics gives real bitmaps whose pixels can be compared, and the 1280x720dp landscape
 * qualifier sets the screen size used for the layout checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HomeActivityTest {

    /**
     * One com.cyritor.opti package sits among ordinary ones for the banner test. allApps follows
     * the package manager's order, not this array's, so tests find positions with appPosition.
     */
    private static final String[] APPS = {"com.example.alpha", "com.cyritor.opti", "com.example.beta"};

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Runs the work posted to the main thread, such as the grid selections HomeActivity posts and
     * Glide's image delivery.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs the given apps as launchable, then starts the home screen as the system would. */
    private static ActivityController<HomeActivity> start(String... packages) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String pkg : packages) {
            // Each app gets an icon and a MAIN/LAUNCHER filter so that HomeActivity's
            // queryIntentActivities returns it.
            shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // setup drives the activity through onCreate and onResume, so the background has already
        // been chosen when it returns.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        idle();
        return controller;
    }

    private static View item(HomeActivity activity, int row, int position) {
        BaseGridView grid = activity.findViewById(row);
        // findViewByPosition returns only children that have been laid out, so the tests use
        // positions that are on screen.
        return grid.getLayoutManager().findViewByPosition(position);
    }

    private static int appPosition(String pkg) {
        for (int i = 0; i < HomeActivity.allApps.size(); i++) {
            if (HomeActivity.allApps.get(i).activityInfo.packageName.equals(pkg)) {
                return i;
            }
        }
        // Fails at once rather than returning an index that would pick the wrong tile.
        throw new AssertionError(pkg + " is not in allApps");
    }

    /** The image once Glide has shown it. */
    private static Drawable shown(ImageView view) throws InterruptedException {
        // Polling up to 500 times at 10 ms gives Glide about five seconds, idling the main looper
        // each time so its result can be delivered.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull("nothing shown", view.getDrawable());
        return view.getDrawable();
    }

    /** The colour in the middle of the background. */
    private static int backgroundColour(HomeActivity activity) throws InterruptedException {
        ImageView background = activity.findViewById(R.id.main_background_tv);
        BitmapDrawable shown = (BitmapDrawable) shown(background);
        // The bitmap is read at the view's centre coordinates and compared with themeColour, which
        // reads pixel (0, 0) of the theme drawable.
        return shown.getBitmap().getPixel(background.getWidth() / 2, background.getHeight() / 2);
    }

    private static int themeColour(String name) {
        // The drawable is looked up by name in the same way as in HomeActivity.setBackground, for
        // example "uno_10".
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "com.cyritor.unobox");
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id).getPixel(0, 0);
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen coordinates let the test compare views that sit in different parents.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Gives the window focus and leaves touch mode, as a remote's first key does. */
    private static void useRemote(HomeActivity activity) {
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // The first key event ends touch mode so that requestFocus and the D-pad behave as they do
        // on a TV; down is sent only to deliver a key.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    private static void press(HomeActivity activity, int keyCode) {
        // A full press sends both down and up, and idle then runs anything the handlers posted.
        activity.getWindow().injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.getWindow().injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    @Test
    public void homeIsTheLauncherAndShowsTheSavedThemeAndThePickOnReturn() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The manifest must make HomeActivity the activity that resolves for a HOME intent.
        assertEquals(HomeActivity.class.getName(), pm.resolveActivity(home, 0).activityInfo.name);

        prefs(HomeActivity.sharedPrefName).edit().putString(HomeActivity.sharedPrefBackGround, "uno_5").commit();
        ActivityController<HomeActivity> controller = start(APPS);
        HomeActivity activity = controller.get();
        assertEquals(themeColour("uno_5"), backgroundColour(activity));

        // Settings tile 0 is Themes. Its intent is captured rather than launched, so the test
        // builds ThemesActivity from it.
        item(activity, R.id.settings_horizontal_gridview, 0).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // Home is paused and stopped while the picker is in front.
        controller.pause().stop();
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class, picker).setup().get();
        idle();
        ((BaseGridView) themes.findViewById(R.id.themes_view)).getLayoutManager().findViewByPosition(9).performClick();
        assertTrue(themes.isFinishing());

        // Returning home runs onResume again, which reloads the background from the saved
        // preference.
        controller.restart().start().resume();
        assertEquals(themeColour("uno_10"), backgroundColour(activity));
    }

    @Test
    public void autoRotateShowsTheNextThemeOnEachReturnAndWrapsAfterTheLast() throws Exception {
        SharedPreferences autoRotate = prefs(HomeActivity.sharedPrefAutoRotate);
        // Index 39 is the last of the 40 themes, so the first resume wraps: (39 + 1) % 40 = 0,
        // shown as uno_1.
        autoRotate.edit().putString(HomeActivity.sharedPrefAutoRotateName, "yes")
                .putInt(HomeActivity.sharedPrefAutoRotateIndex, 39).commit();
        ActivityController<HomeActivity> controller = start();
        assertEquals(themeColour("uno_1"), backgroundColour(controller.get()));
        assertEquals(0, autoRotate.getInt(HomeActivity.sharedPrefAutoRotateIndex, -1));
        assertEquals("uno_1", prefs(HomeActivity.sharedPrefName).getString(HomeActivity.sharedPrefBackGround, null));

        // A pause and resume alone must advance the rotation to index 1, shown as uno_2.
        controller.pause().resume();
        assertEquals(themeColour("uno_2"), backgroundColour(controller.get()));
        assertEquals(1, autoRotate.getInt(HomeActivity.sharedPrefAutoRotateIndex, -1));
    }

    @Test
    public void appsRowShowsTheInstalledAppsAndLaunchesTheOneClicked() throws Exception {
        HomeActivity activity = start(APPS).get();
        List<String> shown = new ArrayList<>();
        // allApps may hold other launchable apps besides the ones registered here, so the test
        // checks that each is contained and then compares the adapter count with allApps.
        for (int i = 0; i < HomeActivity.allApps.size(); i++) {
            shown.add(HomeActivity.allApps.get(i).activityInfo.packageName);
        }
        for (String pkg : APPS) {
            assertTrue(pkg + " is not listed", shown.contains(pkg));
        }
        assertEquals(shown.size(), ((BaseGridView) activity.findViewById(R.id.bottom_horizontal_gridview)).getAdapter().getItemCount());

        // Clicking beta's tile must start its Main activity through that explicit component.
        item(activity, R.id.bottom_horizontal_gridview, appPosition("com.example.beta")).performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"), launched.getComponent());
    }

    @Test
    public void theOptiAppShowsTheBannerAndOthersTheirIcons() throws Exception {
        HomeActivity activity = start("com.cyritor.opti", "com.example.alpha").get();
        View opti = item(activity, R.id.bottom_horizontal_gridview, appPosition("com.cyritor.opti"));
        View other = item(activity, R.id.bottom_horizontal_gridview, appPosition("com.example.alpha"));
        // The opti tile shows banner_tv and hides app_logo_layout; any other tile does the
        // reverse.
        assertEquals(View.VISIBLE, opti.findViewById(R.id.banner_tv).getVisibility());
        assertEquals(View.GONE, opti.findViewById(R.id.app_logo_layout).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.banner_tv).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.app_logo_layout).getVisibility());
        // Both images must actually be loaded, not merely visible.
        shown(opti.findViewById(R.id.banner_tv));
        shown(other.findViewById(R.id.app_logo));
    }

    @Test
    public void remoteKeysWrapRoundTheAppsRowAndUpGoesToTheSettingsRow() throws Exception {
        HomeActivity activity = start(APPS).get();
        useRemote(activity);
        BaseGridView apps = activity.findViewById(R.id.bottom_horizontal_gridview);
        int last = HomeActivity.allApps.size() - 1;
        // Focus starts on app 0. Left from there wraps to the last app, and a second left moves
        // back one step as usual.
        item(activity, R.id.bottom_horizontal_gridview, 0).requestFocus();

        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(last, apps.getSelectedPosition());
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(last - 1, apps.getSelectedPosition());
        // Right from last - 1 reaches the last app, and right again wraps to 0.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, apps.getSelectedPosition());

        // Up from the apps row must move focus to the settings row.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(activity.findViewById(R.id.settings_horizontal_gridview).hasFocus());
    }

    @Test
    public void settingsRowNamesTheFocusedOptionAndOpensThemesOrSystemSettings() throws Exception {
        HomeActivity activity = start(APPS).get();
        TextView name = activity.findViewById(R.id.settings_tv);
        View themes = item(activity, R.id.settings_horizontal_gridview, 0);
        View settings = item(activity, R.id.settings_horizontal_gridview, 1);
        useRemote(activity);

        // Focusing a settings tile shows its name in settings_tv, and moving focus to the apps row
        // clears the text.
        themes.requestFocus();
        assertEquals("Themes", name.getText().toString());
        settings.requestFocus();
        assertEquals("Settings", name.getText().toString());
        item(activity, R.id.bottom_horizontal_gridview, 0).requestFocus();
        assertEquals("", name.getText().toString());

        themes.performClick();
        // Themes opens ThemesActivity inside the app, while Settings sends the system
        // ACTION_SETTINGS intent.
        assertEquals(new ComponentName(activity, ThemesActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        settings.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void weatherShowsTheLocationAndTemperatureServedForTheSetCity() throws Exception {
        // Port 0 takes any free port, which port() then reports.
        WeatherServer server = new WeatherServer(0, WeatherServer.DATA);
        try {
            // Running AsyncTask work inline makes the weather task finish before start returns, so
            // the fields can be read at once.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            String url = "http://localhost:" + server.port() + "/data/2.5/weather?q=";
            prefs(HomeActivity.sharedPrefName).edit().putString(HomeActivity.sharedPrefWeatherUrl, url + "London").commit();
            HomeActivity activity = start().get();
            assertEquals("London, GB", ((TextView) activity.findViewById(R.id.city)).getText().toString());
            assertEquals("7 ℃", ((TextView) activity.findViewById(R.id.cur_temp)).getText().toString());
            // Each settings tile must be at least partly inside the window without overlapping the
            // city or temperature text.
            for (int tile = 0; tile < 2; tile++) {
                Rect tileRect = onScreen(item(activity, R.id.settings_horizontal_gridview, tile));
                // Rect.intersect also clips tileRect to the window, so the overlap checks below
                // use only the visible part of the tile.
                assertTrue("settings tile off screen", tileRect.intersect(onScreen(activity.getWindow().getDecorView())));
                assertFalse("settings tile covers city", Rect.intersects(tileRect, onScreen(activity.findViewById(R.id.city))));
                assertFalse("settings tile covers cur_temp", Rect.intersects(tileRect, onScreen(activity.findViewById(R.id.cur_temp))));
            }

            // The city in the query is changed, and a new activity must then end with both weather
            // fields empty.
            prefs(HomeActivity.sharedPrefName).edit().putString(HomeActivity.sharedPrefWeatherUrl, url + "Atlantis").commit();
            activity = start().get();
            assertEquals("", ((TextView) activity.findViewById(R.id.city)).getText().toString());
            assertEquals("", ((TextView) activity.findViewById(R.id.cur_temp)).getText().toString());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
