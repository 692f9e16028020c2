/*
 * Shows a four-column grid of background themes over a fanart image, with a yes/no radio pair for
 * auto-rotate, and stores both choices in SharedPreferences under keys defined in HomeActivity.
 * onCreate sets up the radio buttons, fills the theme list, and only then builds the adapter and
 * picks the saved theme's index, so the grid opens on the current choice. Tapping a theme saves
 * its image name and its position, turns auto-rotate off, and closes the activity. The adapter
 * reports theme clicks, focus and up-presses back through three listener interfaces that this
 * activity implements.
 */
package com.cyritor.unobox;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.unobox.Adapter.ThemesAdapter;
import com.cyritor.unobox.Models.Theme;

import java.util.Vector;

public class ThemesActivity extends AppCompatActivity implements ThemesAdapter.OnThemeClickListener, ThemesAdapter.OnThemeFocusListener, ThemesAdapter.OnThemeUpListener {

    VerticalGridView verticalGridView ;
    RecyclerView.Adapter themesAdapter;
    private static final String TAG = "ThemesActivity";
    /**
     * Set by mScrollListener on every scroll state change.
     */
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;

    RelativeLayout mainBack;
    RadioButton radioButtonYes, radioButtonNo;
    LinearLayout radioLayout;

    /**
     * List order defines the adapter positions and the index saved in onThemeClick.
     */
    Vector<Theme> themesList = new Vector<Theme>();
    /**
     * Set to true on every create, and cleared by the first tap on the yes button.
     */
    boolean executeOnlyOncePlease = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        try{
            mainBack = findViewById(R.id.top_relative_layout);

            // Glide loads asynchronously, so the background is black while loading or after a
            // failure, and is replaced by the image once it is ready.
            Glide.with(this).load(R.drawable.fanart).into(
                    new CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            mainBack.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholderDrawable) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(ThemesActivity.this,R.color.colorBlack));
                        }

                        @Override
                        public void onLoadFailed(Drawable placeholder) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(ThemesActivity.this,R.color.colorBlack));
                        }
                    });
        }
        catch (Exception e){
            // Falls back to a black background if any setup step above throws.
            mainBack.setBackgroundColor(ContextCompat.getColor(ThemesActivity.this,R.color.colorBlack));
            e.printStackTrace();
        }


        executeOnlyOncePlease = true;
        // Runs before the grid is built, so the radio buttons exist before onThemeClick or
        // onThemeUp can use them.
        setRadioButtonAndItsFunctionality();

        // Must run before the adapter is created and before getIndexOfSelectedTheme, because both
        // read themesList.
        populateThemeList();
        themesAdapter = new ThemesAdapter(this,themesList,this,this,this);

        verticalGridView = findViewById(R.id.themes_view);
        // With both-edge alignment, the selected row is held 35% down the view, except where the
        // first or last rows meet an edge.
        verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);

        verticalGridView.setWindowAlignmentOffsetPercent(35f);
        // Forty themes in four columns make ten rows.
        verticalGridView.setNumColumns(4);

        // For example, a saved "uno_3" selects position 2.
        verticalGridView.setSelectedPosition(getIndexOfSelectedTheme());

        verticalGridView.setOnChildSelectedListener(new OnChildSelectedListener() {
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {

            }
        });

        verticalGridView.setAdapter(themesAdapter);
        // The listener only records the latest scroll state.
        verticalGridView.setOnScrollListener(mScrollListener);

    }


    /**
     * Reads the saved auto-rotate value, where anything other than "yes" (including no saved
     * value) checks No. Each click checks one button, clears the other, and commits the matching
     * string.
     */
    private void setRadioButtonAndItsFunctionality() {
        try{

            radioLayout = findViewById(R.id.radio_layout);
            radioButtonYes = findViewById(R.id.radio_yes);
            radioButtonNo = findViewById(R.id.radio_no);
            // The layout stays hidden for 700 ms after creation and then appears; Handler() binds
            // to the looper of the thread running onCreate, the main thread.
            radioLayout.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    radioLayout.setVisibility(View.VISIBLE);
                }
            }, 700);


            final SharedPreferences prefs = getSharedPreferences(HomeActivity.sharedPrefAutoRotate, MODE_PRIVATE);
            final String restoredText = prefs.getString(HomeActivity.sharedPrefAutoRotateName, "no");
            if (restoredText.equals("yes")){
                radioButtonYes.setChecked(true);
                radioButtonNo.setChecked(false);
            }
            else{
                radioButtonYes.setChecked(false);
                radioButtonNo.setChecked(true);
            }

            radioButtonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioButtonYes.setChecked(true);
                    radioButtonNo.setChecked(false);
                    SharedPreferences.Editor editor = getSharedPreferences(HomeActivity.sharedPrefAutoRotate, MODE_PRIVATE).edit();
                    editor.putString(HomeActivity.sharedPrefAutoRotateName, "yes");
                    // commit writes synchronously, so the value is on disk before the listener
                    // returns.
                    editor.commit();

                    if(executeOnlyOncePlease){
                        executeOnlyOncePlease = false;
                    }
                }
            });

            radioButtonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioButtonYes.setChecked(false);
                    radioButtonNo.setChecked(true);
                    SharedPreferences.Editor editor = getSharedPreferences(HomeActivity.sharedPrefAutoRotate, MODE_PRIVATE).edit();
                    editor.putString(HomeActivity.sharedPrefAutoRotateName, "no");
                    editor.commit();
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Searches the list linearly for the saved image name. The default "uno_1" gives 0, and an
     * unknown name, an empty list or an exception also gives 0.
     */
    private int getIndexOfSelectedTheme() {
        try{
            final SharedPreferences prefs = getSharedPreferences(HomeActivity.sharedPrefName, MODE_PRIVATE);
            String restoredBackGround = prefs.getString(HomeActivity.sharedPrefBackGround, "uno_1"); //uno_1 is the default theme
            for(int i=0; i<themesList.size(); i++){
                if(themesList.get(i).getImageName().equals(restoredBackGround)){
                    return i;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Clears first, so repeated calls do not duplicate entries. Position i holds "uno_" followed
     * by i+1, matching the drawable of the same name.
     */
    private void populateThemeList() {
        try{
            themesList.clear();
            themesList.add(new Theme(R.drawable.uno_1,"uno_1"));
            themesList.add(new Theme(R.drawable.uno_2,"uno_2"));
            themesList.add(new Theme(R.drawable.uno_3,"uno_3"));
            themesList.add(new Theme(R.drawable.uno_4,"uno_4"));
            themesList.add(new Theme(R.drawable.uno_5,"uno_5"));
            themesList.add(new Theme(R.drawable.uno_6,"uno_6"));
            themesList.add(new Theme(R.drawable.uno_7,"uno_7"));
            themesList.add(new Theme(R.drawable.uno_8,"uno_8"));
            themesList.add(new Theme(R.drawable.uno_9,"uno_9"));
            themesList.add(new Theme(R.drawable.uno_10,"uno_10"));
            themesList.add(new Theme(R.drawable.uno_11,"uno_11"));
            themesList.add(new Theme(R.drawable.uno_12,"uno_12"));
            themesList.add(new Theme(R.drawable.uno_13,"uno_13"));
            themesList.add(new Theme(R.drawable.uno_14,"uno_14"));
            themesList.add(new Theme(R.drawable.uno_15,"uno_15"));
            themesList.add(new Theme(R.drawable.uno_16,"uno_16"));
            themesList.add(new Theme(R.drawable.uno_17,"uno_17"));
            themesList.add(new Theme(R.drawable.uno_18,"uno_18"));
            themesList.add(new Theme(R.drawable.uno_19,"uno_19"));
            themesList.add(new Theme(R.drawable.uno_20,"uno_20"));
            themesList.add(new Theme(R.drawable.uno_21,"uno_21"));
            themesList.add(new Theme(R.drawable.uno_22,"uno_22"));
            themesList.add(new Theme(R.drawable.uno_23,"uno_23"));
            themesList.add(new Theme(R.drawable.uno_24,"uno_24"));
            themesList.add(new Theme(R.drawable.uno_25,"uno_25"));
            themesList.add(new Theme(R.drawable.uno_26,"uno_26"));
            themesList.add(new Theme(R.drawable.uno_27,"uno_27"));
            themesList.add(new Theme(R.drawable.uno_28,"uno_28"));
            themesList.add(new Theme(R.drawable.uno_29,"uno_29"));
            themesList.add(new Theme(R.drawable.uno_30,"uno_30"));
            themesList.add(new Theme(R.drawable.uno_31,"uno_31"));
            themesList.add(new Theme(R.drawable.uno_32,"uno_32"));
            themesList.add(new Theme(R.drawable.uno_33,"uno_33"));
            themesList.add(new Theme(R.drawable.uno_34,"uno_34"));
            themesList.add(new Theme(R.drawable.uno_35,"uno_35"));
            themesList.add(new Theme(R.drawable.uno_36,"uno_36"));
            themesList.add(new Theme(R.drawable.uno_37,"uno_37"));
            themesList.add(new Theme(R.drawable.uno_38,"uno_38"));
            themesList.add(new Theme(R.drawable.uno_39,"uno_39"));
            themesList.add(new Theme(R.drawable.uno_40,"uno_40"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onThemeClick(int position) {
        try{
            SharedPreferences.Editor editor = getSharedPreferences(HomeActivity.sharedPrefName, MODE_PRIVATE).edit();
            editor.putString(HomeActivity.sharedPrefBackGround, themesList.get(position).getImageName());
            editor.commit();

            // Picking a theme by hand always turns auto-rotate off, in its own preference file.
            SharedPreferences.Editor editor1 = getSharedPreferences(HomeActivity.sharedPrefAutoRotate, MODE_PRIVATE).edit();
            editor1.putString(HomeActivity.sharedPrefAutoRotateName, "no");
            editor1.putInt(HomeActivity.sharedPrefAutoRotateIndex, position);
            editor1.commit();

            // The radio buttons are updated to match the saved "no" before the activity finishes.
            radioButtonYes.setChecked(false);
            radioButtonNo.setChecked(true);

            finish();

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onThemeFocus(int position) {

    }

    /**
     * Registered on the grid in onCreate.
     */
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            mScrollState = newState;
        }
    };

    @Override
    public void onThemeUp() {
    Log.d(TAG, "onThemeUp: called...");

radioButtonYes.requestFocus();
    }


}
