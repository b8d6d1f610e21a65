/*
 * Runs a timed device search through RokuFinderService and lists the endpoints it finds in a
 * dialog. onCreateView builds the list and adapter, then searchForDevices starts the search on one
 * background thread and a 5-second timer on another. Found endpoints come back as messages to
 * handler, which adds only new ones to the adapter. When the timer fires, noDevicesFoundHandler
 * stops the search and, if nothing was found, calls the click listener with null views and
 * position 0. The same listener receives real row clicks, and dismissing the dialog also stops the
 * search.
 */
package com.solvavan.rremote.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvavan.rremote.DeviceManagerActivity;
import com.solvavan.rremote.R;
import com.solvavan.rremote.client.RokuFinderService;
import com.solvavan.rremote.client.RokuFinderServiceImpl;
import com.solvavan.rremote.model.Endpoint;
import com.solvavan.rremote.utils.CustomLog;

public class DeviceFinderDialogFragment extends DialogFragment {

    private static final String TAG = "DeviceFinderDialogFragment";
    /**
     * Created in onAttach, so it exists before onCreateView starts the search.
     */
    private RokuFinderService rokuFinderService;
    private ListView listView;
    private DeviceFinderDialogFragmentAdapter adapter;
    private DeviceManagerActivity devicesManagerActivity;
    /**
     * Optional. It receives both real row clicks and the empty-result call, so it must accept a
     * null AdapterView and a null View.
     */
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Receives endpoints found by the device search and adds them to the adapter.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // An absent "endpoint" entry yields null and is skipped. adapter.add rejects
            // duplicates, so only a new endpoint triggers a redraw.
            if (msg.getData() != null) {
                Endpoint endpoint = (Endpoint) msg.getData().getSerializable("endpoint");
                CustomLog.d(TAG, "Found a device! Adding device to devices adapter.");
                if (endpoint != null) {
                    boolean added = adapter.add(endpoint);
                    if (added) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };


    /**
     * Built, like handler, on the thread that constructs the fragment, so the timer thread's
     * message is handled on that thread's looper.
     */
    private final Handler noDevicesFoundHandler =new Handler() {
        @Override
        public void handleMessage(Message msg) {

            rokuFinderService.stopSearchForDevices();
            // Nothing was found, so the listener is called with position 0 and id 0. A real click
            // can be told apart from this call by its non-null AdapterView.
            if(adapter.getCount() == 0 && onItemClickListener != null) {
                onItemClickListener.onItemClick(null, null, 0,0);
            }
        }
    };
    public DeviceFinderDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // getDialog() is null unless the fragment is shown as a dialog, so this line requires
        // dialog display.
        getDialog().setTitle("Wifi Device Finder");
        View view = inflater.inflate(R.layout.fragment_dialog_devices, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        // The no-devices text shows whenever the adapter is empty, including while the search is
        // still running.
        listView.setEmptyView(view.findViewById(R.id.fragment_dialog_no_devices_textview));
        adapter = new DeviceFinderDialogFragmentAdapter(devicesManagerActivity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if(onItemClickListener != null) {
                    onItemClickListener.onItemClick(adapterView,view, position, id);
                }
            }
        });

        // Started only after the adapter exists, because both handlers read it.
        searchForDevices();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        rokuFinderService = new RokuFinderServiceImpl();
        try {
            devicesManagerActivity = (DeviceManagerActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    private void searchForDevices() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The search runs on this worker thread, and its results reach the list only
                // through messages to handler.
                rokuFinderService.startSearchForDevices(handler);
            }
        }).start();

        //Thread used for timer before device search stops
        new Thread(new Runnable() {
            public void run() {
                try {

                    CustomLog.d(TAG, "Start Timer on device search.");
                    // 5000 ms gives the search a 5-second window.
                    Thread.sleep(5000);
                    CustomLog.d(TAG, "Send Message To Stop Searching For Devices");
                    // This is sent even if the dialog was dismissed in the meantime, in which case
                    // stopSearchForDevices runs a second time.
                    noDevicesFoundHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the search early when the dialog closes before the timer fires. The timer thread
        // still sleeps out its 5 seconds.
        this.rokuFinderService.stopSearchForDevices();
    }
}
