/*
 * Shows a row of settings tiles, each an image that Glide loads from one int entry of the array
 * passed in. Focus and clicks go back to the owner through two listener interfaces. The item count
 * is the int array's length, so position n binds entry n. Each holder wires its listeners once
 * when created and reads its position only when an event arrives, so a recycled holder reports the
 * item it shows now.
 */
package com.cyritor.unobox.Adapter;

import android.content.Context;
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
import com.cyritor.unobox.R;

public class AppSettingsAdapter extends RecyclerView.Adapter<AppSettingsAdapter.MyViewHolder> {
    private static final String TAG = "AppSettingsAdapter";
    /**
     * When true, exceptions caught while binding or clicking are printed as stack traces;
     * otherwise they are dropped silently.
     */
    public static final boolean DEBUG = true;

    private Context mContext;
    /**
     * Drawable resource ids, one per tile; the array's length is the item count.
     */
    int [] appSettingsList;
    String [] appSettingsOptionNamesList;
    private final OnSettingsClickListener onSettingsClickListener;
    private final OnSettingsFocusListener onSettingsFocusListener;


    /**
     * The focus listener must not be null: the focus handler calls it without a null check and
     * outside any try block.
     */
    public AppSettingsAdapter(Context mContext, int [] appSettingsList,String [] appSettingsOptionNamesList, OnSettingsClickListener onSettingsClickListener, OnSettingsFocusListener onSettingsFocusListener) {
        this.mContext = mContext;
        this.appSettingsList = appSettingsList;
        this.appSettingsOptionNamesList = appSettingsOptionNamesList;
        this.onSettingsClickListener = onSettingsClickListener;
        this.onSettingsFocusListener = onSettingsFocusListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_settings_adapter, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            // Glide treats an Integer model as a resource id; an exception thrown here is caught,
            // so one bad entry leaves only its own tile empty.
            Glide.with(mContext).load(appSettingsList[position]).into(holder.appSettingsIv);
        } catch (Exception e) {
            if(DEBUG)
                e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return appSettingsList.length;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView appSettingsIv;

        public MyViewHolder(View root) {
            super(root);
            appSettingsIv = root.findViewById(R.id.app_settings_iv);

            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if(event.getAction() == KeyEvent.ACTION_DOWN) {

                        }
                    }
                    // Returning false leaves every key event unconsumed, so the default focus
                    // search still moves between tiles.
                    return false;
                }
            });

            root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus enlarges the tile and raises it above its neighbours, in draw
                    // order with bringToFront and by elevation 10, so the zoomed tile draws over
                    // adjacent ones. It then reports the position with true.
                    if(hasFocus) {
                        Animation a = AnimationUtils.loadAnimation(mContext, R.anim.sett_zoom_in);
                        root.startAnimation(a);
                        root.bringToFront();
                        ViewCompat.setElevation(root, 10.0f);

                        // NO_POSITION is returned while the holder is being removed or an adapter
                        // update is pending; the callback is skipped then instead of reporting -1.
                        int adapterPosition = getAdapterPosition();
                        if(adapterPosition != RecyclerView.NO_POSITION) {
                            onSettingsFocusListener.onSettingsFocus(adapterPosition,true);
                        }
                    } else {
                        // Losing focus reverses both steps, zooming out and setting elevation back
                        // to 0, then reports the same position with false.
                        Animation a = AnimationUtils.loadAnimation(mContext, R.anim.sett_zoom_out);
                        root.startAnimation(a);
                        ViewCompat.setElevation(root, 0.0f);

                        int adapterPosition = getAdapterPosition();
                        if(adapterPosition != RecyclerView.NO_POSITION) {
                            onSettingsFocusListener.onSettingsFocus(adapterPosition,false);
                        }
                    }
                }
            });

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is read at click time rather than at bind time, so a
                        // recycled holder reports the item it currently shows.
                        int adapterPosition = getAdapterPosition();
                        if(adapterPosition != RecyclerView.NO_POSITION) {
                            onSettingsClickListener.onSettingsClick(adapterPosition);
                        }
                    } catch (Exception e) {
                        if(DEBUG)
                            e.printStackTrace();
                    }
                }
            });
        }
    }

    public interface OnSettingsClickListener {
        public void onSettingsClick(int position);
    }

    public interface OnSettingsFocusListener {
        public void onSettingsFocus(int position, boolean hasFocus);
    }
}
