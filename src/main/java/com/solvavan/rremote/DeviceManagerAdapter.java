/*
 * Backs a list view of Device records and draws each row in one of two layouts, picked by the
 * DeviceListType given at construction. DRAWER_LIST uses the simple row. That row shows the device
 * name or, for a device with no friendly name, a find-new-device prompt with its icon. LIST and
 * SIMPLE_LIST both use the detailed row, with name, model name and model code. The list is held by
 * reference and is changed here only by addDevice, or replaced by setDevices. Neither calls
 * notifyDataSetChanged, so the caller must.
 */
package com.solvavan.rremote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.utils.CustomLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagerAdapter  extends BaseAdapter {
    private static final String LOG_PREFIX = "DeviceManagerAdapter";
    private List<Device> devices;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Fixed for the adapter's life, so a recycled row view always comes from the same layout the
     * current type inflates.
     */
    private DeviceListType type;

    public enum DeviceListType {
        LIST,
        SIMPLE_LIST,
        DRAWER_LIST
    }

    /**
     * Keeps the caller's list itself, so later changes to it by either side are shared; the type
     * defaults to LIST.
     */
    public DeviceManagerAdapter(Context context, List<Device> devices) {
        this.devices = devices;
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.type = DeviceListType.LIST;
    }

    public DeviceManagerAdapter(Context context) {
        this.devices = new ArrayList<Device>();
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.type = DeviceListType.LIST;
    }

    public DeviceManagerAdapter(Context context, DeviceListType type) {
        this.devices = new ArrayList<Device>();
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.type = type;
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
        // The position doubles as the id, so ids shift when devices are added or the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(final int position, View target, ViewGroup viewGroup) {
        View view = target;
        final Device device = devices.get(position);
        if( device.getEndpoint() != null) {
            CustomLog.d(LOG_PREFIX, "Loading view for device:" + device.getEndpoint().getHost());
        }
        // Only a missing view is inflated. A recycled one is refilled below, which is why every
        // text field is set on each call.
        if (target == null) {
            if(!type.equals(DeviceListType.DRAWER_LIST)) {
                view = layoutInflater.inflate(R.layout.device_item, viewGroup, false);
            } else {
                view = layoutInflater.inflate(R.layout.device_item_simple, viewGroup, false);
            }
        }
        if(!type.equals(DeviceListType.DRAWER_LIST)) {
            TextView deviceNameTextView = (TextView) view.findViewById(R.id.deviceName);
            TextView deviceLocationTextView = (TextView) view.findViewById(R.id.deviceLocation);
            TextView modelNumberTextView = (TextView) view.findViewById(R.id.deviceModelCodeTextView);
            deviceNameTextView.setText(device.getFriendlyName());
            deviceLocationTextView.setText(device.getModelName());
            modelNumberTextView.setText(device.getDeviceType().getModelCode());
        } else {
            ImageView imageView = (ImageView)view.findViewById(R.id.layout_device_simple_find_image);
            // A device without a friendly name is drawn as the find-new-device entry, and only
            // then is the icon shown.
            if( device.getFriendlyName() != null) {
                TextView deviceNameTextView = (TextView) view.findViewById(R.id.layout_device_simple_device_name_textview);
                deviceNameTextView.setText(device.getFriendlyName());
                imageView.setVisibility(View.GONE);
            } else {
                TextView deviceNameTextView = (TextView) view.findViewById(R.id.layout_device_simple_device_name_textview);
                deviceNameTextView.setText(context.getResources().getText(R.string.menu_find_new_device));
                imageView.setVisibility(View.VISIBLE);
            }
        }

        // The row carries its Device so a click handler can read it back from the view.
        view.setTag(device);
        return view;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * Scans every entry and adds the device only when no entry has the same id by ==. It returns
     * whether the device was added and does not redraw the list.
     */
    public boolean addDevice(Device device) {
        boolean doAdd = true;
        for (Device d : devices) {
            if ( d.getId() == device.getId()) {
                doAdd = false;
            }
        }
        if (doAdd) {
            devices.add(device);
        }
        return doAdd;
    }
}
