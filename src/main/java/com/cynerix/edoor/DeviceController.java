/*
 * Runs BLE scans and starts unlock requests through the default Bluetooth adapter. A scan stops
 * any scan already running, waits 200 ms, then starts again with one shared static callback. That
 * callback cuts a serial string out of each advertisement and passes it to the handler most
 * recently given to scanDevices. unlockDevice builds a hex request string and reports -1001 at
 * once when the adapter is not on. Otherwise it hands the request to a new UnlockingAction, whose
 * text result is turned into a number through the label table filled in the constructor.
 */
package com.cynerix.edoor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

//    1, Set up UnlockingAction.
//    2, Set up UnlockingResultHandler.
//    3, Dispatch concurrent unlocking process.
//    4.  >Connect to BLE: onConnectionStateChange(STATE_CONNECTED)
//        >Discover Services
//        >Read/Write Characteristic
//    5, Emit result to UnlockingResultHandler.
public class DeviceController {

    public interface ScanResultHandler {
        void handleScanResult(String bleAddress, String sn, int rssi);
    }

    public interface UnlockingResultHandler {
        void handleUnlockingResult(int result, String keyData, List<String> logs);
    }

    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final String TAG = "GCKJDeviceController";
    private Context context;

    private static BluetoothAdapter.LeScanCallback callback =
            new BluetoothAdapter.LeScanCallback(){
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String name = device.getName();
                    String address = device.getAddress();
                    // Characters 9 through 24 of the raw scan record, decoded with the platform
                    // default charset, become the serial, so the record must hold at least 25
                    // characters.
                    String sn = new String(scanRecord).substring(9,25);
                    Log.w("GCDCS", String.format("Scanned: %s (%s) RSSI: %d", name, address, rssi));
                    // The handler is static, so all controllers share it and the latest
                    // scanDevices call decides where results go; before the first call results are
                    // only logged.
                    if(null != scanResultHandler) {
                        scanResultHandler.handleScanResult(address, sn, rssi);
                    }
                }
    };
    private Set<String> knownDevices = new HashSet<String>();
    private static ScanResultHandler scanResultHandler;

    private int requestId = 0;

    /**
     * Maps each text result from UnlockingAction to the code given to UnlockingResultHandler; a
     * label absent from the map becomes -2000 in unlockDevice.
     */
    private HashMap<String, Integer> errorCodesByErrorLabel = new HashMap<>();

    public DeviceController(Context context)
    {
        // Some codes are listed under two labels so that either form of a reply yields the same
        // number.
        errorCodesByErrorLabel.put("BLE", 0);
        errorCodesByErrorLabel.put("sssssssssssssBLEnnnn", 0);
        errorCodesByErrorLabel.put("ERR:LEN", -2000);
        errorCodesByErrorLabel.put("sssssssssssssERR:LEN", -2000);
        errorCodesByErrorLabel.put("FATAL", -1000);
        errorCodesByErrorLabel.put("ERR:CHK1", -3001);
        errorCodesByErrorLabel.put("ERR:CHK2", -3002);
        errorCodesByErrorLabel.put("ERR:TIM", -3003);
        errorCodesByErrorLabel.put("ERR:FBD", -3004);
        errorCodesByErrorLabel.put("ERR:RVK", -3005);
        errorCodesByErrorLabel.put("REVERR:RVK", -3005);
        this.context = context;
    }

    public void scanDevices(final ScanResultHandler resultHandler){
        knownDevices.clear();

        scanResultHandler =  resultHandler;

        Log.w("GCDCU", "Scanning...");
        // Stopping first ends any scan left running by an earlier call; a failure here is printed
        // and ignored so the new scan still starts.
        try{
            mBluetoothAdapter.stopLeScan(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            // Blocks the calling thread for 200 ms between stopping and starting the scan.
            Thread.currentThread().sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBluetoothAdapter.startLeScan(callback);
    }



    public void stopScan(){
        Log.w("GCDCU", "Stop Scanning...");
        mBluetoothAdapter.stopLeScan(callback);
    }


    public void unlockDevice(String bleAddress, String body, String signature, UnlockingResultHandler resultHandler)
    {
        Log.w("DeviceAddress", bleAddress);

        // The parts are joined as hex text, which UnlockingAction converts two digits per byte, so
        // body and signature must each be even-length hex.
        String requestData = "000000da0000" + body + signature + "ffff";
        if(mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
        {
            Log.w("GCDC", "Disabled");
            // On this path the whole signature is passed as keyData, unlike the completion path
            // below.
            resultHandler.handleUnlockingResult(-1001, signature, new LinkedList<String>());
            return;
        }
        // requestId rises by one per call, so the log lines of each action carry their own number.
        new UnlockingAction(requestId++, context, bleAddress, requestData, new com.cynerix.edoor.UnlockingResultHandler() {
            @Override
            public void handle(String result, List<String> logs) {
                // For example "ERR:TIM" gives -3003 and "FATAL" gives -1000, while "ERR", which
                // UnlockingAction reports after its retries run out, is not in the map and becomes
                // -2000.
                Integer resultCode = errorCodesByErrorLabel.get(result);
                if(resultCode == null)
                {
                    resultCode = -2000;
                }
                // keyData is the 32 characters at positions 212 to 243 of the signature, so the
                // signature must hold at least 244 characters.
                resultHandler.handleUnlockingResult(resultCode, signature.substring(212,244), logs);
            }
        }).execute();
    }
}
