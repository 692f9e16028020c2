/*
 * Drives ThemesActivity under Robolectric and checks it through shared preferences and the views
 * it inflates. Tests seed preferences, open the activity (mostly through open(), which advances
 * the main looper 700 ms so delayed work runs), then read grid tiles by adapter position through
 * tile() and tick(). They cover four things: saving a picked theme and turning auto-rotate off,
 * the tick shown for the saved or default theme, the delayed auto-rotate radio row and its saved
 * choice, and D-pad up moving focus to the yes button from the top row.
 */
package com.cyritor.unobox;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import androidx.leanback.widget.VerticalGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThemesActivityTest {

    /**
     * Values committed through this store by name are the same ones the activity reads and writes
     * within a test, so tests can seed them before opening and check them afterwards.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, MODE_PRIVATE);
    }

    private static ThemesActivity open() {
        ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        // The 700 ms wait lets delayed posted work run before assertions; the third test shows the
        // radio row is still hidden right after setup and visible after this wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return activity;
    }

    private static View tile(ThemesActivity activity, int position) {
        VerticalGridView grid = activity.findViewById(R.id.themes_view);
        // findViewByPosition returns null for a position that has not been laid out, so the tests
        // only use positions that are on screen.
        return grid.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Gives View.VISIBLE for the tile of the highlighted theme and View.GONE for the others, as
     * the assertions below expect.
     */
    private static int tick(ThemesActivity activity, int position) {
        return tile(activity, position).findViewById(R.id.theme_tick).getVisibility();
    }

    @Test
    public void pickingAThemeSavesItTurnsAutoRotateOffAndCloses() {
        // Saved name uno_7 lands on position 6, so theme names count from one while grid positions
        // count from zero; clicking position 9 below saves uno_10.
        prefs(HomeActivity.sharedPrefName).edit().putString(HomeActivity.sharedPrefBackGround, "uno_7").commit();
        prefs(HomeActivity.sharedPrefAutoRotate).edit().putString(HomeActivity.sharedPrefAutoRotateName, "yes").commit();
        ThemesActivity activity = open();
        VerticalGridView grid = activity.findViewById(R.id.themes_view);
        assertEquals(40, grid.getAdapter().getItemCount());
        assertEquals(6, grid.getSelectedPosition());
        assertEquals(View.VISIBLE, tick(activity, 6));
        assertEquals(View.GONE, tick(activity, 0));

        // One click saves the theme, writes auto-rotate as "no" with the clicked position as its
        // index, and finishes the activity.
        tile(activity, 9).performClick();

        assertEquals("uno_10", prefs(HomeActivity.sharedPrefName).getString(HomeActivity.sharedPrefBackGround, null));
        SharedPreferences autoRotate = prefs(HomeActivity.sharedPrefAutoRotate);
        assertEquals("no", autoRotate.getString(HomeActivity.sharedPrefAutoRotateName, null));
        // The stored index is the zero-based position 9, not the 10 in the name.
        assertEquals(9, autoRotate.getInt(HomeActivity.sharedPrefAutoRotateIndex, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNothingSavedUno1IsTickedAndAnUnknownNameTicksNone() {
        // With no saved background the grid selects and ticks position 0.
        ThemesActivity activity = open();
        assertEquals(0, ((VerticalGridView) activity.findViewById(R.id.themes_view)).getSelectedPosition());
        assertEquals(View.VISIBLE, tick(activity, 0));

        // Preferences outlive the first activity, so reopening reads this unknown name: position 0
        // is still selected but no tile is ticked.
        prefs(HomeActivity.sharedPrefName).edit().putString(HomeActivity.sharedPrefBackGround, "gone").commit();
        activity = open();
        assertEquals(0, ((VerticalGridView) activity.findViewById(R.id.themes_view)).getSelectedPosition());
        assertEquals(View.GONE, tick(activity, 0));
    }

    @Test
    public void autoRotateSwitchShowsLateSavesTheChoiceAndShowsItOnReopening() {
        // Built without open() so the row can be checked before the looper advances.
        ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        View row = activity.findViewById(R.id.radio_layout);
        assertEquals(View.GONE, row.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, row.getVisibility());
        RadioButton no = activity.findViewById(R.id.radio_no);
        // With nothing saved for auto-rotate, no starts checked.
        assertTrue(no.isChecked());

        activity.findViewById(R.id.radio_yes).performClick();
        assertEquals("yes", prefs(HomeActivity.sharedPrefAutoRotate).getString(HomeActivity.sharedPrefAutoRotateName, null));

        // Reopening reads the saved "yes" back into the radio buttons.
        activity = open();
        RadioButton yes = activity.findViewById(R.id.radio_yes);
        no = activity.findViewById(R.id.radio_no);
        assertTrue(yes.isChecked());
        assertFalse(no.isChecked());

        no.performClick();
        assertEquals("no", prefs(HomeActivity.sharedPrefAutoRotate).getString(HomeActivity.sharedPrefAutoRotateName, null));
        // Clicking no unchecks yes, so the two buttons behave as one exclusive group.
        assertFalse(yes.isChecked());
    }

    @Test
    public void upMovesFocusToYesOnlyFromTheTopRowAndOnKeyDown() {
        // Tile 3 is in the top row and tile 4 is not; only an ACTION_DOWN of DPAD_UP on a top-row
        // tile moves focus to yes.
        ThemesActivity activity = open();
        View yes = activity.findViewById(R.id.radio_yes);

        View below = tile(activity, 4);
        below.requestFocus();
        below.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(yes.hasFocus());

        View top = tile(activity, 3);
        top.requestFocus();
        // A key-up event alone leaves focus where it was.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(yes.hasFocus());
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(yes.hasFocus());
    }
}
