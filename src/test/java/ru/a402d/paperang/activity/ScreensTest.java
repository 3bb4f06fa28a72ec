package ru.a402d.paperang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void pickingADeviceStoresItAndCloses() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bonded = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bonded).setName("Paperang_P1");
        shadowOf(bt).setBondedDevices(Set.of(bonded));
        try (ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup()) {
            DeviceListActivity a = c.get();
            // discovery finds a new device and the bonded one again; each is listed once
            for (String mac : new String[]{"66:77:88:99:AA:BB", "00:11:22:33:44:55"}) {
                a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bt.getRemoteDevice(mac)));
            }
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = a.findViewById(R.id.btDevList);
            assertEquals(2, list.getAdapter().getCount());
            shadowOf(list).performItemClick(0);
            AppSettings s = new AppSettings();
            assertEquals("00:11:22:33:44:55", s.get_mac());
            assertEquals("Paperang_P1", s.get_bt_name());
            assertTrue(a.isFinishing());
        }
    }
}
