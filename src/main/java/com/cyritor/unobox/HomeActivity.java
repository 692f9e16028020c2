package com.cyritor.unobox;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyritor.unobox.Adapter.AppSettingsAdapter;
import com.cyritor.unobox.Adapter.AppsAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's home screen: the theme background, the settings row and the apps row.
 */
public class HomeActivity extends AppCompatActivity implements AppsAdapter.OnApplicationClickListener, AppsAdapter.OnApplicationUpListener, AppsAdapter.OnApplicationLeftListener, AppsAdapter.OnApplicationRightListener, AppSettingsAdapter.OnSettingsClickListener, AppSettingsAdapter.OnSettingsFocusListener, WeatherTask.WeatherTaskListener {

    // Shared-preference files and keys read by ThemesActivity and the adapters.
    public static final String sharedPrefName = "backgroundPrefs";
    public static final String sharedPrefBackGround = "background";
    public static final String sharedPrefAutoRotate = "autoRotatePrefs";
    public static final String sharedPrefAutoRotateName = "autoRotate";
    public static final String sharedPrefAutoRotateIndex = "autoRotateIndex";
    // In the sharedPrefName file: the URL WeatherTask fetches. The default is the weather
    // stand-in of stubs/ on this machine.
    public static final String sharedPrefWeatherUrl = "weatherUrl";
    public static final String defaultWeatherUrl = "http://localhost:8089/data/2.5/weather?q=Istanbul";

    // The launchable apps, in the package manager's order; AppsAdapter reads it.
    public static List<ResolveInfo> allApps = new ArrayList<>();

    // As many as ThemesActivity lists, named uno_1..uno_40.
    private static final int THEME_COUNT = 40;

    ImageView mainBackground;
    TextView settingsTv, cityTv, curTempTv;
    HorizontalGridView settingsGridView, appsGridView;
    RecyclerView.Adapter appsAdapter, appSettingsAdapter;

    int[] appSettingsList = {R.drawable.theme, R.drawable.settings};
    String[] appSettingsOptionNamesList = {"Themes", "Settings"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_newhome);

        mainBackground = findViewById(R.id.main_background_tv);
        settingsTv = findViewById(R.id.settings_tv);

        settingsGridView = findViewById(R.id.settings_horizontal_gridview);
        appSettingsAdapter = new AppSettingsAdapter(this, appSettingsList, appSettingsOptionNamesList, this, this);
        settingsGridView.setAdapter(appSettingsAdapter);

        // allApps must be filled before the adapter reads it.
        loadApps();
        appsGridView = findViewById(R.id.bottom_horizontal_gridview);
        appsAdapter = new AppsAdapter(this, allApps, this, this, this, this);
        appsGridView.setAdapter(appsAdapter);

        cityTv = findViewById(R.id.city);
        curTempTv = findViewById(R.id.cur_temp);
        WeatherTask weatherTask = new WeatherTask();
        weatherTask.setListener(this);
        weatherTask.execute(getSharedPreferences(sharedPrefName, MODE_PRIVATE).getString(sharedPrefWeatherUrl, defaultWeatherUrl));
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBackground();
    }

    private void loadApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        allApps = getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * Shows the saved theme. While auto-rotate is "yes", each call moves on to the theme after the
     * saved index, wrapping after the last, and saves its index and name.
     */
    private void setBackground() {
        try {
            SharedPreferences prefs = getSharedPreferences(sharedPrefName, MODE_PRIVATE);
            SharedPreferences autoRotatePrefs = getSharedPreferences(sharedPrefAutoRotate, MODE_PRIVATE);
            String background = prefs.getString(sharedPrefBackGround, "uno_1");

            if (autoRotatePrefs.getString(sharedPrefAutoRotateName, "no").equals("yes")) {
                int index = (autoRotatePrefs.getInt(sharedPrefAutoRotateIndex, 0) + 1) % THEME_COUNT;
                background = "uno_" + (index + 1);
                autoRotatePrefs.edit().putInt(sharedPrefAutoRotateIndex, index).commit();
                prefs.edit().putString(sharedPrefBackGround, background).commit();
            }

            int imageId = getResources().getIdentifier(background, "drawable", getPackageName());
            Glide.with(this).load(imageId).into(mainBackground);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApplicationClick(int position) {
        try {
            ActivityInfo app = allApps.get(position).activityInfo;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(app.packageName, app.name));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApplicationUp() {
        settingsGridView.requestFocus();
    }

    /**
     * The adapter leaves the key to the default focus search after this call, so the wrap is
     * posted to run after it.
     */
    @Override
    public void onApplicationLeft() {
        appsGridView.post(() -> appsGridView.setSelectedPosition(allApps.size() - 1));
    }

    @Override
    public void onApplicationRight() {
        appsGridView.post(() -> appsGridView.setSelectedPosition(0));
    }

    @Override
    public void onSettingsClick(int position) {
        try {
            if (position == 0) {
                startActivity(new Intent(this, ThemesActivity.class));
            } else {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingsFocus(int position, boolean hasFocus) {
        settingsTv.setText(hasFocus ? appSettingsOptionNamesList[position] : "");
    }

    @Override
    public void onPreExecuteConcluded() {

    }

    /**
     * Shows the location and current temperature. A null, unparsed or failed response leaves the
     * weather area as it was.
     */
    @Override
    public void onPostExecuteConcluded(String str) {
        try {
            JSONObject weather = new JSONObject(str);
            cityTv.setText(weather.getString("location"));
            curTempTv.setText(weather.getString("current_temp"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
