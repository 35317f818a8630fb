/*
 * Stand-in for BluetoothKit's BleWriteResponse. Called on the main thread.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
