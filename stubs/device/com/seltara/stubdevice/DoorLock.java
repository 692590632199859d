// Stand-in for a door lock of the park (a Bluetooth LE lock controller), built on Robolectric's
// ShadowBluetoothAdapter, ShadowBluetoothDevice and ShadowBluetoothGatt. It advertises "GCKJ" + its
// serial in its scan record (characters 9 to 24, where DeviceController reads it), offers service
// ffe0 with characteristic ffe1, collects the packets written to ffe1 and answers on ffe1 with a
// notification: "BLE" when the request ("000000da0000" + token + key + "ffff") carries a valid token
// and key for this lock, else one of the ERR: replies DeviceController maps. Like a real lock it
// checks the request offline, with the secret and MAC it shares with the key service (KeyService.mac;
// format at the top of stubs/server/.../KeyService.java) and its own clock; it never calls the server.
package com.seltara.stubdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.cynerix.edoor.DeviceController;
import com.seltara.stubserver.KeyService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class DoorLock {

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public final String serial;
    public final BluetoothDevice device;
    /** Seconds the lock's clock runs ahead of the wall clock (negative: behind). */
    public long skew;
    /** How often the lock has opened. */
    public volatile int opened;

    /**
     * The phone's Bluetooth, switched on or off. Robolectric makes a new default adapter for each
     * test while DeviceController keeps the one it saw first, so that one is made the phone's
     * default adapter again.
     */
    public static BluetoothAdapter bluetooth(boolean on) {
        BluetoothAdapter adapter = ReflectionHelpers.getStaticField(DeviceController.class, "mBluetoothAdapter");
        ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", adapter);
        Shadows.shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    /** A lock with serial "SN" + 10 digits at the given Bluetooth address. */
    public DoorLock(String serial, String address) {
        this.serial = serial;
        device = bluetooth(true).getRemoteDevice(address);
        Shadows.shadowOf(device).setName("GCKJ" + serial);
        Shadows.shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Each lock sends one advertisement to the scans running on the phone. */
    public static void advertise(DoorLock... locks) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (DoorLock lock : locks) {
            // flags, the 16-bit service ffe0, then the complete local name
            ByteBuffer record = ByteBuffer.allocate(62).put(new byte[] {2, 1, 6, 3, 3, (byte) 0xe0, (byte) 0xff, 17, 9})
                    .put(("GCKJ" + lock.serial).getBytes(StandardCharsets.US_ASCII));
            for (BluetoothAdapter.LeScanCallback callback : Shadows.shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(lock.device, -60, record.array());
            }
        }
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ffe1 = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(ffe1);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ffe1);
        BluetoothGattCallback app = shadow.getGattCallback();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] packet = c.getValue();
                request.write(packet, 0, packet.length);
                app.onCharacteristicWrite(g, c, status);
                // a packet shorter than 20 bytes, or the full 155 bytes, ends the request
                if (packet.length < 20 || request.size() >= 155) {
                    c.setValue(answer(request.toByteArray()));
                    request.reset();
                    app.onCharacteristicChanged(g, c);
                }
            }
        });
        gatt.connect();
    }

    private String answer(byte[] r) {
        if (r.length != 155 || !KeyService.hex(Arrays.copyOf(r, 6)).equals("000000da0000") || r[153] != -1 || r[154] != -1) {
            return "ERR:LEN";
        }
        byte[] t = Arrays.copyOfRange(r, 6, 31);
        byte[] k = Arrays.copyOfRange(r, 31, 153);
        if (t[0] != 'T' || !Arrays.equals(KeyService.mac(Arrays.copyOf(t, 9)), Arrays.copyOfRange(t, 9, 25))) {
            return "ERR:CHK1";
        }
        if (k[0] != 'K' || !Arrays.equals(KeyService.mac(Arrays.copyOf(k, 106)), Arrays.copyOfRange(k, 106, 122))) {
            return "ERR:CHK2";
        }
        if (!new String(k, 1, 12, StandardCharsets.US_ASCII).equals(serial) || u32(t, 1) != u32(k, 17)) {
            return "ERR:FBD";
        }
        long now = new Date().getTime() / 1000 + skew;
        if (now < u32(k, 21) || now > u32(k, 25) || now < u32(t, 5) - 300 || now >= u32(t, 5) + 86400) {
            return "ERR:TIM";
        }
        opened++;
        return "BLE";
    }

    private static long u32(byte[] b, int at) {
        return ByteBuffer.wrap(b, at, 4).getInt() & 0xffffffffL;
    }
}
