package prirefen.infinify;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The link to the chair over BLE: one characteristic of the chair's serial service carries the
 * command frames out (ClsUnit, five bytes) and the chair's notifications in. States: 0 none,
 * 1 listen, 2 connecting, 3 connected; each change is posted to mHandler as
 * Const.MESSAGE_STATE_CHANGE with the state in arg1.
 *
 * State frame, chair to app: SOI 0xF0, one data byte per field of STATE_FIELDS in that order
 * (timeSecond takes two, its high 7 bits first), then isRock (1 rocking, 0 not), a checksum and
 * EOI 0xF1. Every data byte and the checksum keep to 7 bits, so none equals SOI or EOI; the
 * checksum is the inverted sum of the data bytes limited to 7 bits, as in ClsUnit. A frame that
 * is cut short or fails its checksum is dropped.
 *
 * While isProgramming is set, incoming bytes go to ProgramManager's XMODEM upload instead.
 */
public class BluetoothChatService {
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTER_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final String[] STATE_FIELDS = {
		"nChairRunState", "nBackSubRunMode", "nMaunalSubMode", "bKeyWaistHeat", "nCurKneadKnockSpeed",
		"nKeyKneadWidth", "nKeySeatVibrateStrength", "airBagStrength", "nKeyBackLocate", "timeSecond",
		"bValveFlag", "bRollerEnable", "nRollerPWM", "airBagPart", "airbagAuto", "airbagHand", "airbagNeck",
		"airBagFunPartHandShoulder", "airBagFunPartBackWaist", "airBagFunPartSeat", "airBagFunPartLeg",
		"zeroLocate", "WalkMotorPosition", "bodyDetect", "bShoulderAdjust", "bDetectResult",
		"nFinalWalkMotorLocate", "nCurLegPadMotorState", "nCurBackPadMotorState", "nBuzzerMode",
		"bMP3_AD_Enable", "nAvrADResult", "bIs3D", "bIsNewProc", "bHasNoLegExtend", "n3DSkillMode",
		"n3DModeStrength"};
	/** SOI, the fields (timeSecond twice), isRock, checksum, EOI. */
	public static final int STATE_FRAME_SIZE = STATE_FIELDS.length + 5;
	/** The most a BLE write carries at the default MTU. */
	private static final int WRITE_SIZE = 20;
	/** How long getReceivedData waits for a byte, in ms. */
	private static final int READ_TIMEOUT = 3000;

	public Handler mHandler;
	public BluetoothTransfer recievedState = new BluetoothTransfer();
	public BluetoothTransfer currentState = new BluetoothTransfer();
	/** Set by the reader once it has taken recievedState; cleared when a new state is parsed. */
	public boolean readFlg = false;
	public volatile boolean isProgramming = false;

	private final BluetoothClient mClient;
	private final LinkedBlockingQueue<Integer> xmodemBytes = new LinkedBlockingQueue<Integer>();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final BleWriteResponse ignoreWrite = new BleWriteResponse() {
		@Override
		public void onResponse(int code) {
		}
	};
	private int mState = 0;
	private String address;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
		mClient = new BluetoothClient(context);
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Const.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public void connect(final BluetoothDevice device) {
		final String mac = device.getAddress();
		address = mac;
		setState(2);
		mClient.connect(mac, new BleConnectResponse() {
			@Override
			public void onResponse(int code) {
				if (code != Constants.REQUEST_SUCCESS) {
					failed(mac);
					return;
				}
				mClient.notify(mac, SERVICE_UUID, CHARACTER_UUID, new BleNotifyResponse() {
					@Override
					public void onNotify(UUID service, UUID character, byte[] value) {
						if (mac.equals(address)) received(value);
					}

					@Override
					public void onResponse(int code) {
						if (code != Constants.REQUEST_SUCCESS) {
							failed(mac);
							return;
						}
						BluetoothTransfer.connectedAddr = mac;
						setState(3);
						mHandler.obtainMessage(Const.MESSAGE_DEVICE_NAME, -1, -1, device.getName()).sendToTarget();
					}
				});
			}
		});
	}

	private void failed(String mac) {
		if (!mac.equals(address)) return;
		mClient.disconnect(mac);
		address = null;
		mHandler.obtainMessage(Const.MESSAGE_TOAST, -1, -1, Const.TOAST).sendToTarget();
		setState(0);
	}

	public void stop() {
		if (address != null) mClient.disconnect(address);
		address = null;
		setState(0);
	}

	/** Sends the command frame of one key id. */
	public void write(int id) {
		send(new ClsUnit().getData((byte) id));
	}

	public void sendDataForXmodem(byte[] data) {
		send(data);
	}

	private void send(byte[] data) {
		String mac = address;
		if (mac == null || getState() != 3) return;
		for (int i = 0; i < data.length; i += WRITE_SIZE) {
			byte[] part = new byte[Math.min(WRITE_SIZE, data.length - i)];
			System.arraycopy(data, i, part, 0, part.length);
			mClient.write(mac, SERVICE_UUID, CHARACTER_UUID, part, ignoreWrite);
		}
	}

	/** The next byte of the upload's answers, or -1 when none comes within READ_TIMEOUT. */
	public int getReceivedData() {
		try {
			Integer b = xmodemBytes.poll(READ_TIMEOUT, TimeUnit.MILLISECONDS);
			return b == null ? -1 : b;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	public void clearReadBlock() {
		xmodemBytes.clear();
	}

	private void received(byte[] value) {
		for (byte b : value) {
			int v = b & 0xFF;
			if (isProgramming) {
				xmodemBytes.add(v);
			} else if (v == BluetoothTransfer.SOI) {
				frame.reset();
				frame.write(v);
			} else if (frame.size() > 0) {
				frame.write(v);
				if (v == BluetoothTransfer.EOI) {
					parse(frame.toByteArray());
					frame.reset();
				}
			}
		}
	}

	private void parse(byte[] f) {
		if (f.length != STATE_FRAME_SIZE) return;
		int sum = 0;
		for (int i = 1; i < f.length - 2; i++) sum += f[i];
		if ((~sum & 0x7f) != f[f.length - 2]) return;
		BluetoothTransfer state = new BluetoothTransfer();
		try {
			int i = 1;
			for (String field : STATE_FIELDS) {
				int v = f[i++];
				if (field.equals("timeSecond")) v = v << 7 | f[i++];
				BluetoothTransfer.class.getField(field).setInt(state, v);
			}
			state.isRock = f[i] == 1;
		} catch (ReflectiveOperationException e) {
			return;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : f) hex.append(String.format("%02X", b & 0xFF));
		state.inString = hex.toString();
		recievedState = state;
		if (state.nBuzzerMode != 0) currentState.nBuzzerMode = state.nBuzzerMode;
		readFlg = false;
	}
}
