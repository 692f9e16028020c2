/*
 * Lists installed apps as tiles. Both the entries and the count are read from the static list
 * HomeActivity.allApps, so content and count follow that list's current state. Binding shows a
 * fixed banner drawable for one package and, for any other package, the icon the PackageManager
 * returns. Each holder turns D-pad presses into up, left-edge and right-edge callbacks and turns
 * clicks into position callbacks. It also animates the tile when focus changes.
 */
package com.cyritor.unobox.Adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyritor.unobox.HomeActivity;
import com.cyritor.unobox.R;

import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.MyViewHolder> {
    private static final String TAG = "AppsAdapter";
    public static final boolean DEBUG = true;

    private Context mContext;
    /**
     * Listeners for click and for the three navigation events; the navigation ones are
     * null-checked before each call, while the click one is called inside a try block.
     */
    private final OnApplicationClickListener onApplicationClickListener;
    private final OnApplicationUpListener onApplicationUpListener;
    private final OnApplicationLeftListener onApplicationLeftListener;
    private final OnApplicationRightListener onApplicationRightListener;

    public AppsAdapter(Context mContext,
                       List<ResolveInfo> allApps,
                       OnApplicationClickListener onApplicationClickListener,
                       OnApplicationUpListener onApplicationUpListener,
                       OnApplicationLeftListener onApplicationLeftListener,
                       OnApplicationRightListener onApplicationRightListener) {
        this.mContext = mContext;
        this.onApplicationClickListener = onApplicationClickListener;
        this.onApplicationUpListener = onApplicationUpListener;
        this.onApplicationLeftListener = onApplicationLeftListener;
        this.onApplicationRightListener = onApplicationRightListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_adapter, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            // The package name comes from the resolved activity's ActivityInfo. A null or empty
            // name skips all image work, so the holder keeps the visibility and image from its
            // previous binding.
            String packageName = HomeActivity.allApps.get(position).activityInfo.packageName;
            if(packageName != null && !packageName.isEmpty()) {
                // This one package gets the banner drawable instead of its icon; every other
                // package goes through showLogoImage and the PackageManager icon.
                if(packageName.equals("com.cyritor.opti")) {
                    showBannerImage(holder);
                    Glide.with(mContext).load(R.drawable.optic_onair_app_logo).into(holder.bannerIv);
                } else {
                    showLogoImage(holder);
                    // Cleared first: this throws NameNotFoundException when the package is not
                    // installed, and the catch below swallows it, leaving the logo empty.
                    Glide.with(mContext).clear(holder.appLogoIv);
                    Drawable icon = mContext.getPackageManager().getApplicationIcon(packageName);
                    // Glide is handed the Drawable the PackageManager already produced rather than
                    // a resource id or URI.
                    Glide.with(mContext).load(icon).into(holder.appLogoIv);
                }

            }
        } catch (Exception e) {
            if(DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * Banner and logo layout are toggled together so that exactly one of them is visible. This
     * must happen on every bind, because a holder can be reused between the banner item and icon
     * items.
     */
    private void showBannerImage(MyViewHolder holder) {
        try {
            holder.bannerIv.setVisibility(View.VISIBLE);
            holder.appLogoLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            if(DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * Inverse of showBannerImage: hides the banner and shows the layout that holds the app icon.
     */
    private void showLogoImage(MyViewHolder holder) {
        try {
            holder.bannerIv.setVisibility(View.GONE);
            holder.appLogoLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            if(DEBUG)
                e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Read from the shared static list at each call, so the count is that list's size at that
        // moment.
        return HomeActivity.allApps.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView bannerIv;
        public RelativeLayout appLogoLayout;
        public ImageView appLogoIv;

        public MyViewHolder(View root) {
            super(root);
            bannerIv = root.findViewById(R.id.banner_tv);
            appLogoLayout = root.findViewById(R.id.app_logo_layout);
            appLogoIv = root.findViewById(R.id.app_logo);

            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN fires a callback, so one press fires once even though the
                    // key-up event also reaches this listener. Up fires from any position.
                    if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        //handle applications up navigation
                        if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            if(onApplicationUpListener != null)
                            {
                                onApplicationUpListener.onApplicationUp();
                            }
                        }
                    } else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        //handle applications left navigation
                        if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            int adapterPosition = getAdapterPosition();
                            if(adapterPosition != RecyclerView.NO_POSITION) {
                                // Left is reported only from the first tile; from other positions
                                // the press is left to default focus movement alone.
                                if (adapterPosition == 0) {
                                    if(onApplicationLeftListener != null) {
                                        onApplicationLeftListener.onApplicationLeft();
                                    }
                                }
                            }
                        }
                    } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        //handle applications right navigation
                        if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            int adapterPosition = getAdapterPosition();
                            if(adapterPosition != RecyclerView.NO_POSITION) {
                                // Right is reported only from the last tile. With 5 apps, a press
                                // at position 4 (5 - 1) fires the callback, and a press at
                                // position 3 does not.
                                if (adapterPosition == HomeActivity.allApps.size() - 1) {
                                    if(onApplicationRightListener != null) {
                                        onApplicationRightListener.onApplicationRight();
                                    }
                                }
                            }
                        }
                    }
                    // False leaves each key unconsumed, so the default focus move still runs
                    // alongside any callback fired above.
                    return false;
                }
            });

            root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus changes only animate the tile and raise or lower it; unlike the other
                    // adapters' tiles, no focus callback is made here.
                    if(hasFocus) {
                        Animation a = AnimationUtils.loadAnimation(mContext, R.anim.zoom_in);
                        root.startAnimation(a);
                        root.bringToFront();
                        ViewCompat.setElevation(root, 10.0f);

                    } else {
                        Animation a = AnimationUtils.loadAnimation(mContext, R.anim.zoom_out);
                        root.startAnimation(a);
                        ViewCompat.setElevation(root, 0.0f);
                    }
                }
            });

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is resolved at click time and skipped while it is
                        // NO_POSITION. Any exception from the callback, including one from a
                        // missing listener, is caught and printed only in DEBUG.
                        int adapterPosition = getAdapterPosition();
                        if(adapterPosition != RecyclerView.NO_POSITION) {
                            onApplicationClickListener.onApplicationClick(adapterPosition);
                        }
                    } catch (Exception e) {
                        if(DEBUG)
                            e.printStackTrace();
                    }
                }
            });
        }
    }

    public interface OnApplicationClickListener {
        public void onApplicationClick(int position);
    }

    public interface OnApplicationUpListener {
        public void onApplicationUp();
    }

    public interface OnApplicationLeftListener {
        public void onApplicationLeft();
    }

    public interface OnApplicationRightListener {
        public void onApplicationRight();
    }

}
