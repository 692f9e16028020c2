/*
 * Shows theme thumbnails from a Vector of Theme objects and puts a tick on the one whose image
 * name matches the background saved in SharedPreferences. The saved value is read again on each
 * bind, so moving the tick after a new choice needs the affected items rebound. Holders report
 * focus gains, clicks, and up presses from the first four positions through three listener
 * interfaces. They also animate tiles when focus changes.
 */
package com.cyritor.unobox.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyritor.unobox.HomeActivity;
import com.cyritor.unobox.Models.Theme;
import com.cyritor.unobox.R;

import java.util.Vector;

public class ThemesAdapter extends RecyclerView.Adapter<ThemesAdapter.MyViewHolder> {
    private static final String TAG = "ThemesAdapter";
    public static final boolean DEBUG = true;

    private Context mContext;
    /**
     * Themes in display order; position n binds element n, and the Vector's size is the item
     * count.
     */
    Vector<Theme> themesList;
    private final OnThemeClickListener onThemeClickListener;
    private final OnThemeFocusListener onThemeFocusListener;
    private final OnThemeUpListener onThemeUpListener;

    public ThemesAdapter(Context mContext,
                         Vector<Theme> themesList,
                         OnThemeClickListener onThemeClickListener,
                         OnThemeFocusListener onThemeFocusListener,
                         OnThemeUpListener onThemeUpListener) {
        this.mContext = mContext;
        this.themesList = themesList;
        this.onThemeFocusListener = onThemeFocusListener;
        this.onThemeClickListener = onThemeClickListener;
        this.onThemeUpListener = onThemeUpListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.themes_adapter, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            // fitCenter scales the whole thumbnail to fit inside the view without cropping.
            Glide.with(mContext).load(themesList.get(position).getImageId()).fitCenter().into(holder.backgroundIv);

            SharedPreferences prefs = mContext.getSharedPreferences(HomeActivity.sharedPrefName, Context.MODE_PRIVATE);
            // With no saved background, the default name uno_1 is compared, so the theme with that
            // image name shows the tick before any choice is stored.
            String backgroundImage = prefs.getString(HomeActivity.sharedPrefBackGround, "uno_1");
            // Both branches set visibility because holders are reused; without the else, a
            // recycled tile could keep the tick of an earlier item.
            if(backgroundImage.equals(themesList.get(position).getImageName())) {
                holder.selectedIV.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIV.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            if(DEBUG)
                e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return themesList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundIv;
        public ImageView selectedIV;

        public MyViewHolder(View root) {
            super(root);

            backgroundIv = root.findViewById(R.id.background_img);
            selectedIV = root.findViewById(R.id.theme_tick);

            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                int adapterPosition = getAdapterPosition();
                                if(adapterPosition != RecyclerView.NO_POSITION) {
                                    // Up is reported only from positions 0 to 3. At position 4 or
                                    // later, the press is left to default focus search alone.
                                    if(adapterPosition == 0 ||
                                            adapterPosition == 1 ||
                                            adapterPosition == 2 ||
                                            adapterPosition == 3) {
                                        onThemeUpListener.onThemeUp();
                                    }
                                }
                            } catch (Exception e) {
                                if(DEBUG)
                                    e.printStackTrace();
                            }
                        }
                    }
                    // Returning false keeps the key unconsumed, so the default focus move also
                    // runs.
                    return false;
                }
            });

            root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus zooms the tile, draws it over its neighbours with bringToFront
                    // and elevation 10, and reports its position. Losing focus only zooms out and
                    // resets elevation, with no callback.
                    if(hasFocus) {
                        Animation a = AnimationUtils.loadAnimation(mContext, R.anim.zoom_in);
                        root.startAnimation(a);
                        root.bringToFront();
                        ViewCompat.setElevation(root, 10.0f);

                        try {
                            int adapterPosition = getAdapterPosition();
                            if(adapterPosition != RecyclerView.NO_POSITION) {
                                onThemeFocusListener.onThemeFocus(adapterPosition);
                            }
                        } catch (Exception e) {
                            if(DEBUG)
                                e.printStackTrace();
                        }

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
                        // The position is read at click time so a recycled holder reports its
                        // current item; exceptions from the callback are caught and printed only
                        // in DEBUG.
                        int adapterPosition = getAdapterPosition();
                        if(adapterPosition != RecyclerView.NO_POSITION) {
                            onThemeClickListener.onThemeClick(adapterPosition);
                        }
                    } catch (Exception e) {
                        if(DEBUG)
                            e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Receives the position of the clicked theme, an index into themesList.
     */
    public interface OnThemeClickListener {
        public void onThemeClick(int position);
    }

    public interface OnThemeFocusListener {
        public void onThemeFocus(int position);
    }

    /**
     * Called with no position; the adapter calls it only for an up press on one of the first four
     * positions.
     */
    public interface OnThemeUpListener {
        public void onThemeUp();
    }

}
