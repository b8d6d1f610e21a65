/*
 * Lists found Roku endpoints and, each time a row is drawn, looks the device up in the background
 * to fill in its model details. getView shows the name at once, with a placeholder for the model
 * details. The name is a user-given DEVICE_<id> name from PREF_PRIVATE, else the endpoint's own. A
 * thread then calls RokuInfoService and posts the Device to a DeviceInfoHandler made for that row.
 * On the main thread the handler fills the row and tags it with the Device that DevicesActivity
 * reads on selection. It also caches the model number and name in the same preferences. add skips
 * endpoints equal to one already listed.
 */
package com.solvavan.rremote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvavan.rremote.client.RokuInfoService;
import com.solvavan.rremote.client.RokuInfoServiceImpl;
import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.Endpoint;
import com.solvavan.rremote.utils.CustomLog;

import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends BaseAdapter
{
  private Context context;
  private List<Endpoint> devices;
  private LayoutInflater layoutInflater;
  private SharedPreferences preferences;
  public final static int TAG_ENDPOINT = 41;
  private RadioButton mSelectedRB;
  private int mSelectedPosition = -1;
  private static String TAG = "DevicesAdapter";

  private RokuInfoService rokuInfoService;

    public DevicesAdapter(Context context, List<Endpoint> devices) {
        this.devices = devices;
        this.rokuInfoService = new RokuInfoServiceImpl();
        // The same PREF_PRIVATE file that DevicesActivity writes names into.
        this.preferences = context.getSharedPreferences("PREF_PRIVATE", context.MODE_PRIVATE);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public DevicesAdapter(Context context)
  {
    this.devices = new ArrayList<Endpoint>();
    this.rokuInfoService = new RokuInfoServiceImpl();
    this.preferences = context.getSharedPreferences("PREF_PRIVATE", context.MODE_PRIVATE);
    this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
  }

  public DevicesAdapter(Context context, Endpoint rokuDevice)
  {
    this.devices = new ArrayList<Endpoint>();
    this.rokuInfoService = new RokuInfoServiceImpl();
    devices.add(rokuDevice);
    this.preferences = context.getSharedPreferences("PREF_PRIVATE", context.MODE_PRIVATE);
    this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
  }

  public int getCount()
  {
    return this.devices.size();
  }

  public Object getItem(int position)
  {
    return this.devices.get(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  /**
   * Stops at the first equal endpoint and returns whether the list grew. It does not redraw, so
   * the caller calls notifyDataSetChanged when it returns true.
   */
  public boolean add(Endpoint rokuDevice)
  {
    boolean addToList = true;

    for (Endpoint endpoint : this.devices)
    {
      if (endpoint.equals(rokuDevice))
      {
        addToList = false;
        break;
      }
    }

    if (addToList)
    {
      this.devices.add(rokuDevice);
    }
    return addToList;
  }

  /**
   * Renames only the first endpoint with this id, and redraws even when none matched. The caller
   * keeps the name in preferences separately.
   */
  public void renameDevice(String id, String name) {
    for (Endpoint endpoint : this.devices) {
      if (endpoint.getId().equals(id))
      {
        endpoint.setName(name);
        break;
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Leaves redrawing to the caller.
   */
  public void remove(Endpoint rokuDevice)
  {
    this.devices.remove(rokuDevice);
  }

  /**
   * Each call starts a new lookup thread, so scrolling or any notifyDataSetChanged queries the
   * shown devices again.
   */
  public View getView(final int position, View target, ViewGroup viewGroup)
  {
    View view = target;
    final Endpoint enpoint = this.devices.get(position);

    if (target == null) {
      view = this.layoutInflater.inflate(R.layout.device_item, viewGroup, false);
    }

    String deviceXMLCache = preferences.getString("DEVICE_MODEL_NUMBER_" + enpoint.getId(), null);
    Device device = null;

    // Created inside getView, which runs on the main thread, so its messages are handled there. It
    // writes into this particular row view while the view still shows this endpoint, marked by the
    // handler of the row's latest lookup.
    final DeviceInfoHandler handler = new DeviceInfoHandler(context, view);
    // Keyed by the deviceName id so it sits beside the plain tag, which holds the Device.
    view.setTag(R.id.deviceName, handler);
    // Get Device Information
    new Thread(new Runnable()
    {
      public void run()
      {
        // A network lookup, kept off the main thread.
        Device transientDevice = rokuInfoService.getDeviceInfo(enpoint.getHost(), enpoint.getPort());

        // No answer sends nothing, so the row keeps its placeholder and no Device tag.
        if (transientDevice != null)
        {
          Bundle bundle = new Bundle();
          // Attached so the handler can read the endpoint's id and name.
          transientDevice.setEndpoint(enpoint);
          bundle.putSerializable("device", transientDevice);
          Message message = new Message();
          message.setData(bundle);
          handler.sendMessage(message);
        }

      }
    }).start();
    TextView deviceNameTextView = (TextView) view.findViewById(R.id.deviceName);
    String deviceName = preferences.getString("DEVICE_" + enpoint.getId(), null);
    // Shows the stored name of a renamed device, else the endpoint's own name.
    deviceNameTextView.setText(deviceName != null ? deviceName : enpoint.getName());
    // device is always null at this point, so the row shows the placeholder and, reused or not,
    // holds no Device until DeviceInfoHandler replaces them.
    view.setTag(device);
    deviceToView(device, view);
    return view;
  }

  /**
   * A null source gives the same placeholder text the handler shows.
   */
  private void deviceToView(Device source, View target) {
    TextView deviceLocationTextView = (TextView)target.findViewById(R.id.deviceLocation);
    TextView modelNumberTextView = (TextView)target.findViewById(R.id.deviceModelCodeTextView);
    if(source != null) {
        deviceLocationTextView.setText(source.getModelName());
        modelNumberTextView.setText( source.getDeviceType() != null ? source.getDeviceType().getModelCode() : "");
    } else {
        deviceLocationTextView.setText("Invalid Location! Enter IP manually.");
        modelNumberTextView.setText("??");
    }
  }

  /**
   * Leaves redrawing to the caller.
   */
  public void clear()
  {
    this.devices.clear();
  }

  /**
   * Static, so it holds only the preferences and one row view, not the adapter.
   */
  private static class DeviceInfoHandler extends Handler
  {
    private SharedPreferences preferences;
    private View view;
    public DeviceInfoHandler(Context context, View view)
    {
      this.preferences = context.getSharedPreferences("PREF_PRIVATE", context.MODE_PRIVATE);
      this.view = view;

    }

    @Override
    public void handleMessage(Message message)
    {
      Bundle data = message.getData();
      Device device = (Device) data.getSerializable("device");
      // A row view that getView has since given to another endpoint is left as it is.
      if (view.getTag(R.id.deviceName) == this) {
        TextView deviceLocationTextView = (TextView)view.findViewById(R.id.deviceLocation);
        TextView modelNumberTextView = (TextView)view.findViewById(R.id.deviceModelCodeTextView);
        view.setTag(device);
        if(device != null) {
            // The device takes the endpoint's name as its friendly name.
            device.setFriendlyName(device.getEndpoint().getName());
            deviceLocationTextView.setText(device.getModelName());
            modelNumberTextView.setText( device.getDeviceType() != null ? device.getDeviceType().getModelCode() : "");
        } else {
            deviceLocationTextView.setText("Invalid Location! Enter IP manually.");
            modelNumberTextView.setText("??");
        }
      }

      // The cache is written even for a row that was reused, since it is keyed on the endpoint id,
      // not on the view.
      if (device != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DEVICE_MODEL_NUMBER_" + device.getEndpoint().getId(), device.getModelNumber());
        editor.putString("DEVICE_MODEL_NAME_" + device.getEndpoint().getId(), device.getModelName());

        editor.commit();
        CustomLog.d(TAG, "Found new device info");
      }
    }
  }
}
