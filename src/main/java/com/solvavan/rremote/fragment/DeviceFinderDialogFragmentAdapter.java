/*
 * Lists device endpoints and fetches each one's device info in the background for display.
 * Endpoints come in through the constructors or through add, which drops duplicates by equals, and
 * getView draws the rows. The first time getView sees an endpoint id, it records a null entry in
 * deviceInfoMap and starts a thread that asks RokuInfoService about that host and port. A
 * DeviceInfoHandler then stores the reply under the id and triggers a redraw, after which the row
 * shows the friendly name. Until then, or for good if the fetch returns null, a row shows only the
 * host and an empty name.
 */
package com.solvavan.rremote.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvavan.rremote.R;
import com.solvavan.rremote.client.RokuInfoService;
import com.solvavan.rremote.client.RokuInfoServiceImpl;
import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.Endpoint;
import com.solvavan.rremote.utils.CustomLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceFinderDialogFragmentAdapter extends BaseAdapter {

    private static String TAG = "DeviceFinderDialogFragmentAdapter";

    private List<Endpoint> devices;
    private RokuInfoService rokuInfoService;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Keyed by endpoint id. A key mapped to null means a fetch has started but has produced
     * nothing yet, which keeps getView from starting it again.
     */
    private Map<String, Device> deviceInfoMap;

    public DeviceFinderDialogFragmentAdapter(Context context, List<Endpoint> devices) {
        // The caller's list is used as is, so later changes the caller makes to it show up in this
        // adapter.
        this.devices = devices;
        this.rokuInfoService = new RokuInfoServiceImpl();
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.deviceInfoMap = new HashMap<String, Device>();
    }

    public DeviceFinderDialogFragmentAdapter(Context context) {
        this.devices = new ArrayList<Endpoint>();
        this.rokuInfoService = new RokuInfoServiceImpl();
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.deviceInfoMap = new HashMap<String, Device>();
    }

    public DeviceFinderDialogFragmentAdapter(Context context, Endpoint endpoint) {

        this.devices = new ArrayList<Endpoint>();
        this.rokuInfoService = new RokuInfoServiceImpl();
        this.devices.add(endpoint);

        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.deviceInfoMap = new HashMap<String, Device>();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Linear scan using Endpoint.equals. A duplicate returns false and leaves the list unchanged,
     * so callers redraw only on true.
     */
    public boolean add(Endpoint rokuDevice) {
        boolean addToList = true;
        for (Endpoint endpoint : devices) {
            if (endpoint.equals(rokuDevice)) {
                addToList = false;
                break;
            }
        }

        if (addToList) {
            devices.add(rokuDevice);
        }
        return addToList;
    }

    /**
     * Renames the first endpoint whose id matches and then redraws. An unknown id still redraws,
     * with nothing changed.
     */
    public void renameDevice(String id, String name) {
        for(Endpoint endpoint : devices) {
            if(endpoint.getId().equals(id)) {
                endpoint.setName(name);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public void remove(Endpoint rokuDevice) {
        // Matching uses Endpoint.equals, and any device info cached for the endpoint's id stays in
        // deviceInfoMap.
        this.devices.remove(rokuDevice);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;
        final Endpoint endpoint = devices.get(i);

        if (view == null) {
            view = this.layoutInflater.inflate(R.layout.layout_device_simple, parent, false);
        }
        Device device = this.deviceInfoMap.get(endpoint.getId());
        // containsKey decides here, not a null check. A stored null still counts, so a redraw
        // during a fetch, or after a fetch that returned nothing, starts no new thread.
        if(!this.deviceInfoMap.containsKey(endpoint.getId())) {
            this.deviceInfoMap.put(endpoint.getId(), device);
            // The handler stores the reply and has the list redrawn, so each row shows its own endpoint.
            final DeviceInfoHandler handler = new DeviceInfoHandler(context, this, deviceInfoMap);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Device transientDevice = rokuInfoService.getDeviceInfo(endpoint.getHost(), endpoint.getPort());
                    CustomLog.d(TAG, String.format("Found device %s from %s:%d", endpoint.getId(), endpoint.getHost(), endpoint.getPort()));
                    // A null reply sends no message, so the null entry stays and the row keeps
                    // showing the host.
                    if (transientDevice != null) {
                        Bundle bundle = new Bundle();
                        // The endpoint is attached so the handler can key the map by its id.
                        transientDevice.setEndpoint(endpoint);
                        bundle.putSerializable("device", transientDevice);
                        Message message = new Message();
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                }
            }).start();
        }
        TextView nameTextView = (TextView)view.findViewById(R.id.layout_device_simple_device_name_textview);
        TextView endpointLocationTextView = (TextView)view.findViewById(R.id.layout_device_simple_device_location_textview);
        // The host is shown until device info arrives; the row's tag is the Device the click reads.
        view.setTag(device);
        // The name stays empty until the Device arrives. Row text comes from the fetched Device,
        // not from the endpoint's own name, which renameDevice changes.
        nameTextView.setText(device != null ? device.getFriendlyName() : "");
        endpointLocationTextView.setText(device != null ? device.getEndpoint().getHost() : endpoint.getHost());
        return view;
    }

    public void clear() {
        // Only the list is cleared. Cached device info stays, so a re-added endpoint with a known
        // id reuses it without a new fetch.
        this.devices.clear();
    }

    /**
     * Handles messages on the looper of the thread that created it, here the thread calling
     * getView.
     */
    private static class DeviceInfoHandler extends Handler {

        private BaseAdapter adapter;
        private Map<String, Device> deviceInfoMap;
        public DeviceInfoHandler(Context context, BaseAdapter adapter,  Map<String, Device> deviceInfoMap) {
            this.adapter = adapter;
            this.deviceInfoMap = deviceInfoMap;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages come only from getView's fetch thread, which sends only a non-null device.
            Device device = (Device) msg.getData().getSerializable("device");

            // Replaces the null placeholder with the fetched device; the redraw shows it.
            deviceInfoMap.put(device.getEndpoint().getId(), device);
            adapter.notifyDataSetChanged();
        }
    }
}
