package com.cyritor.unobox;

import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's home screen.
 */
public class HomeActivity extends AppCompatActivity {

    // Shared-preference files and keys read by ThemesActivity and the adapters.
    public static final String sharedPrefName = "backgroundPrefs";
    public static final String sharedPrefBackGround = "background";
    public static final String sharedPrefAutoRotate = "autoRotatePrefs";
    public static final String sharedPrefAutoRotateName = "autoRotate";
    public static final String sharedPrefAutoRotateIndex = "autoRotateIndex";

    public static List<ResolveInfo> allApps = new ArrayList<>();
}
