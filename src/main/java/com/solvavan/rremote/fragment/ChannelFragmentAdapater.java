/*
 * Backs a list or grid of channels from an in-memory list that callers fill with addChannel and
 * empty with clearItems, calling notifyDataSetChanged themselves afterwards. The row layout and
 * the name truncation depend on the ChannelListType chosen at construction, which is LIST when
 * none is given. Tapping a channel icon may vibrate and then offers a channel-select request to a
 * shared BlockingQueue set through setRequestQueue. Until that queue is set, taps only vibrate.
 * The vibration preference is read once in init, so a later change takes effect only in a new
 * adapter.
 */
package com.solvavan.rremote.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvavan.rremote.R;
import com.solvavan.rremote.client.Channel;
import com.solvavan.rremote.client.RokuRestClientRequestBean;
import com.solvavan.rremote.utils.CustomLog;
import com.solvavan.rremote.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class ChannelFragmentAdapater extends BaseAdapter {

    private static String TAG = "ChannelFragmentAdapater";

    private static int VIBRATOR_DURATION = 35;

    private List<Channel> channels;

    private ChannelListType channelListType;

    private Context context;

    private LayoutInflater layoutInflater;

    private SharedPreferences preferences;

    /**
     * Shared with other producers. offer never blocks the UI thread, and when a bounded queue is
     * full the request is simply not queued.
     */
    private BlockingQueue<RokuRestClientRequestBean> requestQueue;

    private Vibrator vibrator;

    /**
     * Read once in init and defaults to true when the key has never been stored.
     */
    private Boolean vibrationEnabled;

    public ChannelFragmentAdapater(Context context) {
        this.context = context;
        this.channelListType = ChannelListType.LIST;
        init();
    }

    public ChannelFragmentAdapater(Context context,
                                   ChannelListType channelListType) {
        this.context = context;
        this.channelListType = channelListType;
        init();
    }

    private void init() {
        channels = new ArrayList<Channel>();
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.vibrationEnabled = this.preferences.getBoolean(context.getResources().getString(R.string.activity_preferences_enable_vibration_key), true);
    }

    public void setRequestQueue(BlockingQueue<RokuRestClientRequestBean> requestQueue) {
        this.requestQueue = requestQueue;
    }

    public void addChannel(Channel channel) {
        channels.add(channel);

    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        return channels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id does not follow its channel across clearItems
        // and re-adds.
        return i;
    }

    public void clearItems() {
        this.channels.clear();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        String channelName = "";
        String channelId = "";
        final Channel channel = channels.get(i);
        if(channel != null) {
            channelName = channel.getName();
            channelId = channel.getId();
        }

        View view = convertView;
        // convertView comes from this same adapter, whose layout type never changes, so only a
        // missing view needs inflating.
        if (view == null) {

            if(ChannelListType.GRID.equals(channelListType)) {
                view = this.layoutInflater.inflate(R.layout.layout_channel_grid, viewGroup, false);
            } else {
                view = this.layoutInflater.inflate(R.layout.layout_channel_list, viewGroup, false);
            }
        }

        // Only GRID cells truncate. A 25-character name becomes its first 20 characters plus
        // "...", 23 in all, while names of 20 characters or fewer stay unchanged.
        if(ChannelListType.GRID.equals(channelListType) && channelName.length() > 20) {
            channelName = channelName.substring(0, 20);
            CustomLog.d(TAG, "Cutting channel name because it is larger than 20 characters.");
            channelName = channelName + "...";
        }

        TextView channelNameTextView = (TextView)view.findViewById(R.id.channelName);
        ImageView channelImage = (ImageView)view.findViewById(R.id.channelImage);
        // The listener captures this id and this channel. Because each bind replaces the listener
        // on a recycled view, a tap always targets the channel currently shown.
        final String staticChannelId = channelId;
        channelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(vibrationEnabled) {
                    vibrator.vibrate(VIBRATOR_DURATION);
                }

                // The request goes to the channel's host on port 8060, using the id captured when
                // the view was bound.
                RokuRestClientRequestBean rokuRestClientRequestBean = RokuRestClientRequestBean.newChannelSelectInstance(channel.getHost(), 8060, staticChannelId);
                if(requestQueue != null) {
                    requestQueue.offer(rokuRestClientRequestBean);
                }
            }
        });
        channelNameTextView.setText(channelName);
        // The tag holds the full channel id, not the possibly truncated display name.
        channelNameTextView.setTag(channelId);
        // A reused view drops the image it had; the channel's own icon is set when it exists.
        channelImage.setImageBitmap(null);
        if(channel.getIcon() != null) {

            // Decoded with 70 and rounded with 10; a null rounded result leaves no image.
            Bitmap bmp = ImageUtils.decodeBytes(channel.getIcon(), 70);
            Bitmap roundedBitmap =  ImageUtils.getRoundedCornerBitmap(context, bmp, 10);
            if(roundedBitmap != null) {
                channelImage.setImageBitmap(roundedBitmap);
            }
        }

        return view;
    }

    public enum ChannelListType {
        LIST, GRID;
    }
}
