/*
 * Shows loaded channels as item views inflated and added directly into a LinearLayout, with no
 * adapter. The host RemoteActivity supplies the views, the request queue and the events. Listeners
 * built in onActivityCreated are registered in onResume and removed in onPause, so channels arrive
 * only while the fragment is resumed. Each loaded channel becomes one clickable icon that may
 * vibrate and then queues a channel-select request for that channel's host and port. A reset
 * removes every item, and the vibration preference is read again on every resume.
 */
package com.solvavan.rremote.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvavan.rremote.R;
import com.solvavan.rremote.RemoteActivity;
import com.solvavan.rremote.client.Channel;
import com.solvavan.rremote.client.RokuRestClientRequestBean;
import com.solvavan.rremote.event.ChannelLoadedEvent;
import com.solvavan.rremote.event.ChannelLoadedEventListener;
import com.solvavan.rremote.event.ChannelResetEventLister;
import com.solvavan.rremote.utils.CustomLog;
import com.solvavan.rremote.utils.ImageUtils;

import java.util.concurrent.BlockingQueue;

public class ChannelRowFragment extends Fragment {

    private static int VIBRATOR_DURATION = 35;

    private static String TAG = "ChannelRowFragment";

    private ChannelLoadedEventListener channelLoadedEventListener;

    private ChannelResetEventLister channelResetEventLister;

    private RemoteActivity remoteActivity;

    private LinearLayout scrollView;

    private BlockingQueue<RokuRestClientRequestBean> requestQueue;

    private ViewGroup container;

    private LayoutInflater layoutInflater;

    private SharedPreferences preferences;

    private Vibrator vibrator;

    private Boolean vibrationEnabled;

    public ChannelRowFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for addChannelToView, which inflates items long after this call returns.
        layoutInflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_channel_row, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both lookups go through the activity and need this fragment's layout to be attached
        // already. container is only the parent whose layout params are used when items are
        // inflated without attaching.
        container = (ViewGroup)remoteActivity.findViewById(R.id.fragment_channelRow_container);
        scrollView = (LinearLayout)remoteActivity.findViewById(R.id.fragment_channelrow_scrollViewInnerLayout);
        // Read once, and every click handler offers to this same reference.
        requestQueue = remoteActivity.getRequestQueue();

        vibrator = (Vibrator) remoteActivity.getSystemService(Context.VIBRATOR_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(remoteActivity);
        channelLoadedEventListener = new ChannelLoadedEventListener() {
            @Override
            public void onChannelLoaded(ChannelLoadedEvent channelLoadedEvent) {
                addChannelToView(channelLoadedEvent.getChannel());
            }
        };

        channelResetEventLister = new ChannelResetEventLister() {
            @Override
            public void onChannelReset() {
                // findViewById may have returned null, and in that case a reset does nothing.
                if(scrollView != null) {
                    scrollView.removeAllViews();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        remoteActivity.registerChannelLoadEventListener(channelLoadedEventListener);
        remoteActivity.registerChannelResetEventListener(channelResetEventLister);

        // Defaults to true when the key was never stored. It is read here, not in
        // onActivityCreated, so each return to the fragment picks up the current setting.
        vibrationEnabled  = preferences.getBoolean(remoteActivity.getResources().getString(R.string.activity_preferences_enable_vibration_key), true);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            remoteActivity = (RemoteActivity)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        remoteActivity.deregisterChannelResetEventListener(channelResetEventLister);
        remoteActivity.deregisterChannelLoadEventListener(channelLoadedEventListener);
    }

    private void addChannelToView(final Channel channel) {
        View channelView = layoutInflater.inflate(R.layout.layout_channel_item, container, false);

        TextView channelNameTextView = (TextView)channelView.findViewById(R.id.channelName);
        ImageView channelImage = (ImageView)channelView.findViewById(R.id.channelImage);
        // The id is kept in the content description and read back in onClick from the clicked
        // view.
        channelImage.setContentDescription(channel.getId());
        channelImage.setClickable(true);
        channelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(vibrationEnabled) {
                    vibrator.vibrate(VIBRATOR_DURATION);
                }

                // Requires a non-null channel id, since toString is called on the stored
                // description.
                String channelId = v.getContentDescription().toString();

                RokuRestClientRequestBean rokuRestClientRequestBean = RokuRestClientRequestBean.newChannelSelectInstance(channel.getHost(), channel.getPort(), channelId);
                // offer does not block the UI thread. When a bounded queue is full, the request is
                // simply not queued.
                requestQueue.offer(rokuRestClientRequestBean);
            }
        });

        String channelName = channel.getName();
        // Every item is truncated here, whatever the layout. A 25-character name becomes 20
        // characters plus "...", 23 in all, and getName must not return null.
        if(channelName.length() > 20) {
            channelName = channelName.substring(0, 20);
            CustomLog.d(TAG, "Cutting channel name because it is larger than 20 characters.");
            channelName = channelName + "...";
        }

        channelNameTextView.setText(channelName);
        // Without an icon, or when rounding returns null, the ImageView keeps whatever the layout
        // gave it.
        if(channel.getIcon() != null) {

            // Uses the same arguments, 70 and 10, as the grid adapter.
            Bitmap bmp = ImageUtils.decodeBytes(channel.getIcon(), 70);
            Bitmap roundedBitmap =  ImageUtils.getRoundedCornerBitmap(remoteActivity, bmp, 10);
            if(roundedBitmap != null) {
                channelImage.setImageBitmap(roundedBitmap);
            }
        }

        scrollView.removeView(channelView);
        // Each call appends a new item at the end, so loading the same channel twice shows it
        // twice.
        scrollView.addView(channelView);
    }
}
