/*
 * Lets the user choose the printer from the Bluetooth devices and stores the choice in
 * AppSettings. The list first holds the bonded devices. Discovery then adds each newly found
 * device through the ACTION_FOUND receiver, which skips addresses that are already listed. The
 * receiver is registered and discovery started only when the device has a Bluetooth adapter, and
 * onDestroy undoes both under the same check.
 */
package ru.a402d.paperang.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.R;

/**
 * Lists the bonded Bluetooth devices and those that discovery finds. A tap saves the device's
 * address and name as the printer and closes the screen.
 */
public class DeviceListActivity extends AppCompatActivity {
    /**
     * Read by both the discovery receiver and the tap listener, on the main thread.
     */
    private BtDevAdapter adapter;
    private BluetoothAdapter btAdapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;
                // A bonded device in range is found again; it is listed once.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getAddress(i).equals(device.getAddress())) return;
                }
                adapter.add(device);
                // Redraws the list so the new row appears.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.panel_bt_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adapter = new BtDevAdapter(this);
        ListView list = findViewById(R.id.btDevList);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = adapter.getItem(position);
            AppSettings settings = new AppSettings();
            settings.setMac(device.getAddress());
            // A device without a name removes the stored one, which then reads as "unknown".
            settings.set_bt_name(device.getName());
            // Closing right away leaves onDestroy to cancel the discovery that is still running.
            finish();
        });

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // On a device without Bluetooth the list stays empty and no receiver is registered;
        // onDestroy depends on this.
        if (btAdapter == null) {
            Toast.makeText(this, R.string.error_no_bluetooth, Toast.LENGTH_LONG).show();
            return;
        }
        // Copied into a list because getBondedDevices returns a Set, which gives the adapter no
        // positions.
        adapter.setList(new ArrayList<>(btAdapter.getBondedDevices()));
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Discovery starts after the receiver is registered, so no early ACTION_FOUND broadcast is
        // missed.
        btAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        // Same condition as in onCreate. The receiver exists only when an adapter was found, and
        // unregistering one that was never registered throws.
        if (btAdapter != null) {
            // Otherwise discovery would keep running on the system adapter after the screen is
            // gone.
            btAdapter.cancelDiscovery();
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
