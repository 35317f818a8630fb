/*
 * Stand-in for BluetoothKit's BluetoothClient (com.inuker.bluetooth.library), which no registry
 * serves: only the members this app calls, handing on to Android's BLE API (BluetoothLeScanner,
 * BluetoothGatt). Links are kept by address for every client in the process, so a disconnect
 * through any client drops the link that another client opened. Requests and responses run on the
 * main thread, and the writes on one link go out one at a time.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothClient {
    /** A connect that has not found the services by then fails. */
    public static final int CONNECT_TIMEOUT = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, Link> links = new HashMap<String, Link>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback;
    private SearchResponse searchResponse;
    private Runnable searchEnd;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        final BluetoothLeScanner scanner = scanner();
        response.onSearchStarted();
        if (scanner == null) {
            response.onSearchStopped();
            return;
        }
        searchResponse = response;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (searchResponse == response) {
                    response.onDeviceFounded(new SearchResult(result.getDevice(), result.getRssi()));
                }
            }
        };
        searchEnd = () -> {
            scanner.stopScan(scanCallback);
            searchResponse = null;
            response.onSearchStopped();
        };
        scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
        // Unlike BluetoothKit, which runs each of the request's rounds as a separate scan, this
        // runs one unbroken scan for duration times rounds: 3000 ms and 3 rounds give a single
        // 9000 ms scan.
        handler.postDelayed(searchEnd, request.getTotalDuration());
    }

    public void stopSearch() {
        if (searchResponse == null) {
            return;
        }
        handler.removeCallbacks(searchEnd);
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        SearchResponse response = searchResponse;
        searchResponse = null;
        response.onSearchCanceled();
    }

    /** Connects and discovers the services; an earlier link to the address is dropped first. */
    public void connect(String mac, BleConnectResponse response) {
        disconnect(mac);
        Link link = new Link(mac, response);
        links.put(mac, link);
        handler.postDelayed(link.timeout, CONNECT_TIMEOUT);
        link.gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(context, false, link);
    }

    public void disconnect(String mac) {
        Link link = links.get(mac);
        if (link != null) {
            link.close();
        }
    }

    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(service, character);
        if (characteristic == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            response.onResponse(Constants.REQUEST_FAILED);
            return;
        }
        link.notifiers.put(character, response);
        if (characteristic.getDescriptor(CLIENT_CONFIG) == null) {
            response.onResponse(Constants.REQUEST_SUCCESS);
        } else {
            link.queue(new Op(service, character, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, true, response::onResponse));
        }
    }

    /** Queues one write; response gets its result. Safe to call from any thread. */
    public void write(final String mac, UUID service, UUID character, byte[] value, final BleWriteResponse response) {
        final Op op = new Op(service, character, value.clone(), false, response);
        handler.post(() -> {
            Link link = links.get(mac);
            if (link == null) {
                response.onResponse(Constants.REQUEST_FAILED);
            } else {
                link.queue(op);
            }
        });
    }

    /** A characteristic write, or the write of its client configuration descriptor. */
    private static class Op {
        final UUID service, character;
        final byte[] value;
        final boolean descriptor;
        final BleWriteResponse response;

        Op(UUID service, UUID character, byte[] value, boolean descriptor, BleWriteResponse response) {
            this.service = service;
            this.character = character;
            this.value = value;
            this.descriptor = descriptor;
            this.response = response;
        }
    }

    private class Link extends BluetoothGattCallback {
        final String mac;
        final Map<UUID, BleNotifyResponse> notifiers = new HashMap<UUID, BleNotifyResponse>();
        final ArrayDeque<Op> ops = new ArrayDeque<Op>();
        final Runnable timeout = () -> connected(false);
        BleConnectResponse connectResponse;
        BluetoothGatt gatt;
        Op running;
        boolean closed;

        Link(String mac, BleConnectResponse connectResponse) {
            this.mac = mac;
            this.connectResponse = connectResponse;
        }

        BluetoothGattCharacteristic characteristic(UUID service, UUID character) {
            BluetoothGattService s = gatt.getService(service);
            return s == null ? null : s.getCharacteristic(character);
        }

        void connected(boolean ok) {
            handler.removeCallbacks(timeout);
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (!ok) {
                close();
            }
            if (response != null) {
                response.onResponse(ok ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
            }
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (links.get(mac) == this) {
                links.remove(mac);
            }
            handler.removeCallbacks(timeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        void queue(Op op) {
            ops.add(op);
            next();
        }

        void next() {
            while (running == null && !closed && !ops.isEmpty()) {
                running = ops.poll();
                BluetoothGattCharacteristic c = characteristic(running.service, running.character);
                boolean started = false;
                if (c != null && running.descriptor) {
                    BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
                    started = d.setValue(running.value) && gatt.writeDescriptor(d);
                } else if (c != null) {
                    started = c.setValue(running.value) && gatt.writeCharacteristic(c);
                }
                if (!started) {
                    done(false);
                }
            }
        }

        void done(boolean ok) {
            Op op = running;
            running = null;
            if (op != null) {
                op.response.onResponse(ok ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> {
                if (closed) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) {
                        connected(false);
                    }
                } else {
                    connected(false);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            handler.post(() -> connected(!closed && status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            handler.post(() -> {
                done(status == BluetoothGatt.GATT_SUCCESS);
                next();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, final int status) {
            onCharacteristicWrite(g, null, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] value) {
            final byte[] copy = value.clone();
            handler.post(() -> {
                BleNotifyResponse response = notifiers.get(c.getUuid());
                if (response != null && !closed) {
                    response.onNotify(c.getService().getUuid(), c.getUuid(), copy);
                }
            });
        }
    }
}
