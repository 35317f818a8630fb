/*
 * Stand-in for the massage chair, a device that is not rebuilt here: a BLE peripheral presented
 * to the app through Robolectric's BLE shadows, for the start and the tests. A scan lists it under
 * its name (NAME unless another is given); it takes a connection, checks each command frame (ClsUnit's layout and checksum; a bad
 * frame is ignored), applies the key to its own state and answers with a state frame in the
 * layout of BluetoothChatService's header comment, as it also does once a second while connected.
 * Each key it takes asks for a beep: buzzer mode 1 for power, 2 for an auto program, 3 otherwise.
 * An auto program starts with thirty seconds of shoulder adjust.
 * After 'u' it takes a firmware upload in XMODEM-CRC: 'C', then ACK for a block whose CRC is right
 * (NAK otherwise), ACK for EOT (unless answeringEnd is cleared); the blocks it took are kept in upload.
 */
package chair;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import prirefen.infinify.BluetoothChatService;
import prirefen.infinify.BluetoothTransfer;
import prirefen.infinify.Const;
import prirefen.infinify.ProgramManager;

public class ChairStandIn {
	public static final String NAME = "Massage Chair";
	public final String address;
	public final String name;
	/** The chair's own state, reported in every state frame. */
	public final BluetoothTransfer state = new BluetoothTransfer();
	/** The walk motor that the shoulder keys run: 0 still, 1 up, 2 down. */
	public int walkMotor = 0;
	/** The leg rest's extension motor: 0 still, 1 stretching, 2 shrinking. */
	public int legExtendMotor = 0;
	/** The key ids taken, in order. */
	public final List<Integer> keys = new ArrayList<Integer>();
	/** The data of the upload's blocks, in order. */
	public final ByteArrayOutputStream upload = new ByteArrayOutputStream();
	/** Cleared, the chair takes nothing more and answers nothing. */
	public volatile boolean answering = true;
	/** Cleared, the chair leaves the end of an upload (EOT) unanswered. */
	public boolean answeringEnd = true;
	/** Set, the chair refuses connections. */
	public boolean refusing = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ByteArrayOutputStream in = new ByteArrayOutputStream();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic characteristic;
	private int workTime = Const.DEFAULT_RUN_TIME;
	private boolean uploading = false;
	private int nextBlock = 1;
	/** Seconds left of the shoulder adjust that starts an auto program. */
	private int shoulderAdjustLeft = 0;

	public ChairStandIn(String address) {
		this(address, NAME);
	}

	public ChairStandIn(String address, String name) {
		this.address = address;
		this.name = name;
		state.nChairRunState = 0;
		state.bIs3D = 1;
	}

	/** Puts the chair in range: later scans list it, and a connection reaches it. */
	public ChairStandIn bringInRange() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
		shadowOf(device).setGattConnectionInterceptor(this::connected);
		return this;
	}

	private void connected(BluetoothGatt newGatt) {
		BluetoothGattCallback callback = shadowOf(newGatt).getGattCallback();
		if (refusing) {
			callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
			return;
		}
		gatt = newGatt;
		app = callback;
		BluetoothGattService service = new BluetoothGattService(BluetoothChatService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(BluetoothChatService.CHARACTER_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(characteristic);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(characteristic);
		shadowOf(gatt).setGattCallback(new Link(callback));
		shadowOf(gatt).notifyConnection(address);
		handler.postDelayed(report, 200);
	}

	public boolean isConnected() {
		return gatt != null;
	}

	/** Every second: the run's remaining time counts down, and the state is reported unless an upload runs. */
	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (gatt == null) return;
			if (state.nChairRunState == 3 && state.timeSecond > 0 && --state.timeSecond == 0) clearRun(2);
			if (shoulderAdjustLeft > 0 && --shoulderAdjustLeft == 0) state.bShoulderAdjust = 0;
			if (!uploading) sendState();
			handler.postDelayed(this, 1000);
		}
	};

	/** The app's callback, with the chair reading each write on its way. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (answering) take(c.getValue());
			app.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}
	}

	private void take(byte[] bytes) {
		for (byte b : bytes) {
			int v = b & 0xFF;
			if (uploading) {
				in.write(v);
				if (in.size() == ProgramManager.PACKET_SIZE) block(in.toByteArray());
			} else if (v == 'u' && in.size() == 0) {
				uploading = true;
				nextBlock = 1;
				upload.reset();
				send(new byte[] {ProgramManager.XMODEM_NCG});
			} else if (v == BluetoothTransfer.SOI || in.size() > 0) {
				in.write(v);
				if (in.size() == 5) command(in.toByteArray());
			}
		}
	}

	private void command(byte[] frame) {
		in.reset();
		int id = frame[2] & 0xFF;
		if (frame[1] != (byte) 0x83 || (frame[4] & 0xFF) != BluetoothTransfer.EOI
				|| frame[3] != (~(0x83 + id) & 0x7f)) return;
		keys.add(id);
		apply(id);
		state.nBuzzerMode = id == BluetoothTransfer.H10_KEY_POWER_SWITCH ? 1 : id >= 16 && id <= 21 ? 2 : 3;
		sendState();
		state.nBuzzerMode = 0;
	}

	private void block(byte[] packet) {
		in.reset();
		if (packet[0] == ProgramManager.XMODEM_EOT) {
			uploading = false;
			if (answeringEnd) send(new byte[] {ProgramManager.XMODEM_ACK});
			return;
		}
		int crc = 0;
		for (int k = 3; k < 3 + ProgramManager.XMODEM_DATA_SIZE; k++) {
			crc ^= (packet[k] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
		}
		boolean good = packet[0] == ProgramManager.XMODEM_SOH && (packet[1] & 0xFF) == 255 - (packet[2] & 0xFF)
				&& (packet[131] & 0xFF) == crc >> 8 && (packet[132] & 0xFF) == (crc & 0xFF);
		if (good && (packet[1] & 0xFF) == nextBlock % 256) {
			upload.write(packet, 3, ProgramManager.XMODEM_DATA_SIZE);
			nextBlock++;
		}
		send(new byte[] {good ? ProgramManager.XMODEM_ACK : ProgramManager.XMODEM_NAK});
	}

	/** A run ends: programs, techniques and airbags stop, and the chair is left in runState. */
	private void clearRun(int runState) {
		state.nChairRunState = runState;
		state.bShoulderAdjust = 0;
		state.nBackSubRunMode = 0;
		state.nMaunalSubMode = 0;
		state.timeSecond = 0;
		state.bKeyWaistHeat = 0;
		state.airbagAuto = 0;
		state.airBagFunPartHandShoulder = state.airBagFunPartBackWaist = state.airBagFunPartSeat = state.airBagFunPartLeg = 0;
		state.airBagPart = 0;
		state.zeroLocate = 0;
	}

	/** Starts a run, auto program or manual technique, when none is going. */
	private void run(int program, int technique) {
		if (state.nChairRunState != 3) state.timeSecond = workTime;
		state.nChairRunState = 3;
		state.nBackSubRunMode = program;
		state.nMaunalSubMode = technique;
		if (technique != 0 && state.nCurKneadKnockSpeed == 0) {
			state.nCurKneadKnockSpeed = 3;
			state.nKeyKneadWidth = 2;
			state.nKeyBackLocate = 1;
		}
	}

	private void apply(int id) {
		if (id == BluetoothTransfer.H10_KEY_POWER_SWITCH) {
			if (state.nChairRunState == 0) state.nChairRunState = 2;
			else clearRun(0);
			return;
		}
		if (id >= 96 && id <= 111) {
			motor(id);
			return;
		}
		if (id == BluetoothTransfer.H10_KEY_ZERO_GRAVITY) state.zeroLocate ^= 1;
		if (state.nChairRunState == 0) return;
		if (id >= 16 && id <= 21) {
			run(id - 15, 0);
			state.bShoulderAdjust = 1;
			shoulderAdjustLeft = 30;
		}
		else if (id >= 32 && id <= 38 && id != 37) run(Const.MANUAL, new int[] {1, 2, 5, 4, 3, 0, 6}[id - 32]);
		else if (id == 39) state.bKeyWaistHeat ^= 1;
		else if (id >= 40 && id <= 42) state.nKeyBackLocate = id == 42 ? 1 : id - 38;
		else if (id >= 43 && id <= 45) state.nKeyKneadWidth = id - 42;
		else if (id >= 46 && id <= 51) state.nCurKneadKnockSpeed = id - 45;
		else if (id >= 52 && id <= 55) {
			state.bRollerEnable = id == 55 ? 0 : 1;
			state.nRollerPWM = id == 55 ? 0 : id - 51;
		} else if (id >= 57 && id <= 59) state.n3DSkillMode = id - 56;
		else if (id >= 64 && id <= 68) airbag(id);
		else if (id >= 69 && id <= 74) state.airBagStrength = id == 74 ? 0 : id - 68;
		else if (id >= 80 && id <= 82) {
			workTime = (id - 79) * 600;
			state.timeSecond = workTime;
		} else if (id >= 88 && id <= 92) state.n3DModeStrength = id - 87;
	}

	private void airbag(int id) {
		if (id == 64) state.airBagFunPartLeg ^= 1;
		else if (id == 65) state.airBagFunPartHandShoulder ^= 1;
		else if (id == 66) state.airBagFunPartBackWaist ^= 1;
		else if (id == 67) state.airBagFunPartSeat ^= 1;
		else state.airbagAuto ^= 1;
		state.airBagPart = state.airBagFunPartLeg | state.airBagFunPartHandShoulder | state.airBagFunPartBackWaist
				| state.airBagFunPartSeat | state.airbagAuto;
		if (state.airBagPart == 1 && state.airBagStrength == 0) state.airBagStrength = 3;
	}

	/** Even ids start a motor, the next odd id stops it. */
	private void motor(int id) {
		int run = id % 2 == 0 ? (id / 2) % 2 + 1 : 0;
		if (id <= 99) walkMotor = run;
		else if (id <= 103) state.nCurBackPadMotorState = run;
		else if (id <= 107) state.nCurLegPadMotorState = run;
		else legExtendMotor = run;
	}

	/** Sends the state frame, cut to BLE notifications of 20 bytes. */
	public void sendState() {
		byte[] frame = stateFrame();
		for (int k = 0; k < frame.length; k += 20) {
			byte[] part = new byte[Math.min(20, frame.length - k)];
			System.arraycopy(frame, k, part, 0, part.length);
			send(part);
		}
	}

	public byte[] stateFrame() {
		byte[] frame = new byte[BluetoothChatService.STATE_FRAME_SIZE];
		int i = 0, sum = 0;
		frame[i++] = (byte) BluetoothTransfer.SOI;
		try {
			for (String field : BluetoothChatService.STATE_FIELDS) {
				int v = BluetoothTransfer.class.getField(field).getInt(state);
				if (field.equals("timeSecond")) frame[i++] = (byte) (v >> 7 & 0x7f);
				frame[i++] = (byte) (v & 0x7f);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		frame[i++] = (byte) (state.isRock ? 1 : 0);
		for (int k = 1; k < i; k++) sum += frame[k];
		frame[i++] = (byte) (~sum & 0x7f);
		frame[i] = (byte) BluetoothTransfer.EOI;
		return frame;
	}

	/** One notification to the app, as the chair's radio would deliver it: later, on the main thread. */
	public void send(final byte[] value) {
		final BluetoothGatt g = gatt;
		final BluetoothGattCallback callback = app;
		if (g == null || !answering) return;
		handler.post(() -> {
			characteristic.setValue(value);
			callback.onCharacteristicChanged(g, characteristic, value);
		});
	}
}
