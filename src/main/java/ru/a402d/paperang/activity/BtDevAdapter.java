/*
 * Feeds a list of Bluetooth devices into an Android list view, one row per device showing its
 * name, address and an icon. The saved printer address is read once when the adapter is built.
 * Rows whose name starts with "paperang" in any case are drawn black with the printer icon, other
 * rows gray with a generic icon, and the saved device's name is drawn in the primary color.
 */
package ru.a402d.paperang.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.R;

class BtDevAdapter extends BaseAdapter {

    private final LayoutInflater lInflater;
    private List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Read only in the constructor, so a printer chosen later shows up only in a newly built
     * adapter.
     */
    private final String curMac;

    BtDevAdapter(Context context) {
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AppSettings settings = new AppSettings();
        curMac = settings.get_mac();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes whenever the list is reordered or cleared.
        return position;
    }

    void setList(List<BluetoothDevice> devices) {
        // Keeps the caller's list object itself, so later add and clear change that same list.
        this.devices = devices;
    }

    void add(BluetoothDevice device) {
        devices.add(device);
    }

    void clear() {
        devices.clear();
    }

    String getAddress(int position) {
        return devices.get(position).getAddress();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        String p;
        if (view == null) {
            // A recycled row is reused as is; a row is inflated only when none is passed, and
            // attachToRoot is false so the list view can attach it.
            view = lInflater.inflate(R.layout.btdev_item, parent, false);
        }

        BluetoothDevice device = getItem(position);

        TextView name = view.findViewById(R.id.bt_name);
        p = device.getName();
        // A device's name can be null, for example when it has not been resolved yet.
        if (p==null){
            p = "unknown name";
        }
        name.setText(p);
        TextView unic = view.findViewById(R.id.bt_mac);
        p = device.getAddress();
        unic.setText(p);
        ImageView img = view.findViewById(R.id.bt_class);
        // The test reads the shown text, so the "unknown name" fallback never matches. Both
        // branches set every color and icon because a recycled row keeps the last row's styling.
        if (name.getText().toString().toLowerCase().startsWith("paperang")) {
            name.setTextColor(ContextCompat.getColor(view.getContext(), R.color.black));
            unic.setTextColor(ContextCompat.getColor(view.getContext(), R.color.black));
            img.setImageResource(R.drawable.ic_paperang_24);
        } else {
            name.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gray));
            unic.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gray));
            img.setImageResource(R.drawable.class_unknown);
        }
        // highlight the currently selected printer
        if (unic.getText().toString().equals(curMac)) {
            // Only the name changes color, and the match is exact and case-sensitive, so "aa:bb"
            // does not equal "AA:BB".
            name.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        }

        return view;
    }

}
