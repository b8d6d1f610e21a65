/*
 * Shows loaded channels in a GridView through a GRID-type ChannelFragmentAdapater, which sends
 * taps to the host RemoteActivity's request queue. onAttach stores the activity, and
 * onActivityCreated builds the adapter and two listeners. onResume and onPause register and
 * deregister those listeners with the activity, so channel events reach the grid only while the
 * fragment is resumed. A loaded event appends one channel and a reset event empties the grid, and
 * each is followed by a redraw.
 */
package com.solvavan.rremote.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.solvavan.rremote.R;
import com.solvavan.rremote.RemoteActivity;
import com.solvavan.rremote.event.ChannelLoadedEvent;
import com.solvavan.rremote.event.ChannelLoadedEventListener;
import com.solvavan.rremote.event.ChannelResetEventLister;

public class ChannelGridFragment extends Fragment {

    private RemoteActivity remoteActivity;

    private ChannelFragmentAdapater channelGridAdapter;

    private ChannelLoadedEventListener channelLoadedEventListener;

    private ChannelResetEventLister channelResetEventLister;

    private GridView chaneGridView;

    private ViewGroup container;

    public ChannelGridFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_grid, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lookup goes through the activity, not the fragment's root view, so the grid id must
        // be reachable from the activity once this fragment's view is attached.
        chaneGridView = (GridView) remoteActivity.findViewById(R.id.channelListView);

        channelGridAdapter = new ChannelFragmentAdapater(remoteActivity.getApplicationContext(), ChannelFragmentAdapater.ChannelListType.GRID);
        // The queue is fetched once here, and the adapter keeps this same reference for every tap.
        channelGridAdapter.setRequestQueue(remoteActivity.getRequestQueue());
        chaneGridView.setAdapter(channelGridAdapter);

        channelLoadedEventListener = new ChannelLoadedEventListener() {
            @Override
            public void onChannelLoaded(ChannelLoadedEvent channelLoadedEvent) {
                channelGridAdapter.addChannel(channelLoadedEvent.getChannel());
                // The adapter does not notify itself, so without this call the new channel would
                // not appear.
                channelGridAdapter.notifyDataSetChanged();
            }
        };

        channelResetEventLister = new ChannelResetEventLister() {
            @Override
            public void onChannelReset() {
                channelGridAdapter.clearItems();
                channelGridAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners were built in onActivityCreated, which runs before the first onResume, so
        // non-null instances are registered here.
        remoteActivity.registerChannelLoadEventListener(channelLoadedEventListener);
        remoteActivity.registerChannelResetEventListener(channelResetEventLister);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that is not a RemoteActivity fails here, because every later lifecycle method
            // calls into it.
            remoteActivity = (RemoteActivity) activity;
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
}
