/*
 * Stand-in for BluetoothKit's BleConnectResponse: code is Constants.REQUEST_SUCCESS once the
 * services are discovered, REQUEST_FAILED otherwise. Called on the main thread.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleConnectResponse {
    void onResponse(int code);
}
