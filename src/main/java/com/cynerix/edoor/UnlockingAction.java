/*
 * Runs one BLE exchange with a device by address: it connects a GATT client, finds a service,
 * writes the request in packets to one characteristic and waits for a reply on it. Bluetooth
 * callbacks only put Event objects on a blocking queue. A worker thread polls that queue with the
 * current stage timeout and passes each event to currentActor. Each stage actor makes the next
 * GATT call and then swaps currentActor and currentTimeout. A timeout or a disconnect ends the
 * loop; if no reply has set result, execute runs again until 10 seconds have passed since
 * construction, and only then is "FATAL" or "ERR" reported.
 */
package com.cynerix.edoor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

//    1, Set up UnlockingAction.
//    2, Set up UnlockingResultHandler.
//    3, Dispatch concurrent unlocking process.
//    4.  >Connect to BLE: onConnectionStateChange(STATE_CONNECTED)
//        >Discover Services
//        >Read/Write Characteristic
//    5, Emit result to UnlockingResultHandler.
public class UnlockingAction {

    private Context context;
    private BluetoothDevice device;

    private String requestData;
    private UnlockingResultHandler resultHandler;
    private long requestId;
    private String address;
    private long startTime;
    private String result;
    private int retriedTimes = 0;
    // Written from the Bluetooth callback thread and the worker thread.
    private List<String> logs = Collections.synchronizedList(new LinkedList<String>());

    /**
     * Entries carry the milliseconds since construction; startTime is set only in the constructor,
     * so the times keep counting across retries. For example, a "Wrote" logged 1234 ms in is
     * stored as "[1234] Wrote".
     */
    private void log(String content)
    {
        String timestampedContent = String.format("[%d] %s", (System.currentTimeMillis() - startTime), content);
        Log.w("GCDCU", String.format("[%d(%s)]%s",requestId, Thread.currentThread(), timestampedContent));
        this.logs.add(timestampedContent);
    }

    /**
     * Carries events from the Bluetooth callback thread to the worker thread; it is created once
     * and kept across retries.
     */
    final BlockingQueue<Event> eventQueue = new LinkedBlockingQueue<>();

    private void delay(long milliseconds)
    {
        try{
            Thread.currentThread().sleep(milliseconds);
        }
        catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "da" gives (13 << 4) + 10 = 218,
     * stored as byte -38. The input must have even length.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Holds the last connection state reported to onConnectionStateChange; the timeout path uses
     * it to decide whether to close the client and whether to keep waiting for a Disconnected
     * event.
     */
    private boolean connected = false;
    /**
     * How long the worker waits for the next event; each stage sets its own value: 5000 ms to
     * connect, 2500 ms to discover, 3000 ms per write and 1500 ms per reply.
     */
    private long currentTimeout = 3000;

    public UnlockingAction(long requestId, Context context, String address, String requestData, UnlockingResultHandler resultHandler) {
        this.requestId = requestId;
        this.context = context;
        this.address = address;
        this.requestData = requestData;
        this.resultHandler = resultHandler;
        startTime = System.currentTimeMillis();
        // The address is resolved once here, and every retry reuses the same device.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.address);
    }

    private Actor currentActor;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic mainCharacteristic;

    private LinkedList<byte[]> packets;

    public void execute()
    {
        // Rebuilt on each call so that a retry sends the whole request again.
        packets = new LinkedList<>();

        byte[] buffer = hexStringToByteArray(requestData);

        // Split the request into 20-byte packets, with a shorter final packet for the remainder
        int remainSize = buffer.length % 20;
        int i;
        // For a 45-byte buffer, remainSize is 5, the loop copies bytes 0 to 19 and 20 to 39, and
        // the tail packet holds bytes 40 to 44; a buffer that is an exact multiple of 20 gets no
        // short packet.
        for(i = 0; i < buffer.length - remainSize; i += 20)
        {
            byte[] packet = new byte[20];
            System.arraycopy(buffer, i, packet, 0, 20);
            packets.add(packet);
        }
        if(remainSize > 0)
        {
            byte[] packet = new byte[remainSize];
            System.arraycopy(buffer, buffer.length - packet.length, packet, 0, packet.length);
            packets.add(packet);
        }

        // retriedTimes is 0 only on the first attempt, so the separator line marks retries apart
        // in the logs.
        if(retriedTimes == 0)
        {
            log("==========================================");
        }
        else
        {
            log("---------------- RETRYING ----------------");
        }
        // The stage and timeout are reset before connecting, so the first event of the new
        // connection reaches connectingActor.
        currentActor = connectingActor;
        currentTimeout = 5000;
        // The callbacks only queue events, and every later GATT call is made from the worker
        // thread through the actors.
        gatt = device.connectGatt(context.getApplicationContext(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                log(String.format("status: {%d} newState: {%d}", status, newState));
                // Any other state is only logged and never queued.
                switch (newState)
                {
                    case BluetoothProfile.STATE_CONNECTED:
                        connected = true;
                        // Connection events carry the client, status and new state in that order;
                        // the Disconnected handling below reads indexes 0 and 1.
                        eventQueue.add(new Event<>("Connected", gatt, status, newState));
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        connected = false;
                        eventQueue.add(new Event<>("Disconnected", gatt, status, newState));
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                eventQueue.add(new Event<>("Discovered", status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
            {
                // Notifications arrive as "Read" with status GATT_SUCCESS, so the receiving stage
                // treats them the same as reads.
                eventQueue.add(new Event<>("Read", characteristic, BluetoothGatt.GATT_SUCCESS));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                eventQueue.add(new Event<>("Read", characteristic, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                eventQueue.add(new Event<>("Wrote", characteristic, status));
            }
        });

        Thread thread = new Thread(){
            @Override
            public void run() {
                Event event = null;
                for(;;){
                    try{
                        event = eventQueue.poll(currentTimeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A null event means nothing arrived within currentTimeout. If still
                    // connected, the worker disconnects, clears the flag and keeps polling so that
                    // the Disconnected event can close the client; otherwise it closes the client
                    // and leaves the loop.
                    if(event == null)
                    {
                        log(String.format("TimedOut Gatt:{%s}", gatt));
                        if(gatt != null)
                        {
                            gatt.disconnect();
                            if(!connected)
                            {
                                gatt.close();
                            }
                        }
                        if(connected)
                        {
                            connected = false;
                            continue;
                        }
                        break;
                    }
                    else
                    {
                        // A Disconnected event always ends the loop after closing the client it
                        // carries, and no actor sees it.
                        if("Disconnected".equals(event.getType()))
                        {
                            try{
                                ((BluetoothGatt)event.getData()[0]).close();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            if(gatt != null)
                            {
                                gatt = null;
                                log("Gatt: " + gatt);
                            }
                            break;
                        }
                    }

                    // currentActor is null after a reply has been taken, so events that arrive
                    // while waiting for the disconnect are dropped.
                    if(currentActor != null)
                    {
                        currentActor.handle(event);
                    }
                }

                // Retry until 10 seconds have passed, then report the failure
                if(result == null)
                {
                    if(System.currentTimeMillis() - startTime < 10000)
                    {
                        retriedTimes++;
                        delay(100);
                        execute();
                    }
                    else
                    {
                        // The second value sent with Disconnected is its status: FATAL means the last
                        // disconnect came with a status other than GATT_SUCCESS.
                        if(event != null && "Disconnected".equals(event.getType()) && ((int)event.getData()[1]) != BluetoothGatt.GATT_SUCCESS)
                        {
                            result = "FATAL";
                        }
                        else
                        {
                            result = "ERR";
                        }
                        // The handler runs on the worker thread and gets a copy of the logs, not
                        // the shared list.
                        resultHandler.handle(result, new ArrayList<>(logs));
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Waits only for Connected; every other event is ignored in this stage.
     */
    private Actor connectingActor = new Actor() {
        @Override
        public void handle(Event event) {
            switch(event.getType())
            {
                case "Connected":
                    currentActor = discoveringActor;
                    currentTimeout = 2500;
                    gatt.discoverServices();
                    break;
            }
        }
    };

    private Actor discoveringActor = new Actor() {
        @Override
        public void handle(Event event) {
            switch(event.getType())
            {
                case "Discovered":
                    log("Discovered");
                    // Without this service the client disconnects and no result is set, so the
                    // Disconnected event leads to a retry or the final error.
                    BluetoothGattService mainService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                    if(mainService == null)
                    {
                        gatt.disconnect();
                        break;
                    }
                    mainCharacteristic = mainService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                    // Notifications on the characteristic make replies arrive through
                    // onCharacteristicChanged as Read events.
                    gatt.setCharacteristicNotification(mainCharacteristic, true);
                    currentActor = transmittingActor;

                    currentTimeout = 3000;
                    // Only the first packet is written here; each later packet waits for the Wrote
                    // event of the one before it, so only one write is ever pending.
                    mainCharacteristic.setValue(packets.getFirst());
                    gatt.writeCharacteristic(mainCharacteristic);
                    packets.removeFirst();
                    break;
            }
        }
    };

    private Actor verifyingActor = new Actor() {
        @Override
        public void handle(Event event) {
            switch(event.getType())
            {
                case "Read":
                    log("Read: " + mainCharacteristic.getStringValue(0));
                    currentActor = transmittingActor;
                    currentTimeout = 3000;
                    mainCharacteristic.setValue(packets.getFirst());
                    gatt.writeCharacteristic(mainCharacteristic);
                    packets.removeFirst();
                    break;
            }
        }
    };

    private Actor transmittingActor = new Actor() {
        @Override
        public void handle(Event event) {
            switch(event.getType())
            {
                case "Wrote":
                    // Each Wrote sends the next packet and removes it from the list. After the
                    // last one the stage moves to waiting for replies, and each reply must then
                    // come within 1500 ms of the previous event.
                    if(packets.size() > 0)
                    {
                        mainCharacteristic.setValue(packets.getFirst());
                        gatt.writeCharacteristic(mainCharacteristic);
                        packets.removeFirst();
                        break;
                    }
                    log("Wrote");

                    gatt.setCharacteristicNotification(mainCharacteristic, true);
                    currentActor = receivingActor;
                    currentTimeout = 1500;
                    break;
            }
        }
    };

    private Actor receivingActor = new Actor() {
        @Override
        public void handle(Event event) {
            switch(event.getType())
            {
                case "Read":
                    String responseData = mainCharacteristic.getStringValue(0);
                    // The three listed replies are only logged, and the stage keeps waiting for
                    // the next one. Any other text becomes the final result; for example "ERR:TIM"
                    // is reported, and the controller maps it to -3003.
                    switch (responseData)
                    {
                        case "sssssReady!nnnnnnnnn":
                        case "sssssssssssssREVnnnn":
                        case "REV":
                            log(String.format("Read: %s", responseData));
                            break;
                        default:
                            log(String.format("Read: %s", responseData));
                            result = responseData;
                            // A non-null result stops the retry after the disconnect that follows,
                            // and no stage takes a later reply.
                            resultHandler.handle(result, new ArrayList<>(logs));
                            currentActor = null;
                            // The disconnect raises a Disconnected event that ends the worker
                            // loop; since result is set, no retry follows and the handler is not
                            // called again.
                            gatt.disconnect();
                            break;
                    }
                    break;
            }
        }
    };
}
