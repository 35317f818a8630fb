package prirefen.infinify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static prirefen.infinify.AppRun.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import chair.ChairStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private ChairStandIn chair;
	private MainActivity activity;

	@Before
	public void start() {
		tabletSettings(true, true);
		chair = new ChairStandIn("00:11:22:33:AA:BB").bringInRange();
		activity = launch().get();
	}

	private String banner() {
		return ((TextView) activity.findViewById(R.id.connect_text)).getText().toString();
	}

	private View mask() {
		return activity.findViewById(R.id.power_mask_view);
	}

	@Test
	public void theDeviceListFindsTheChairAndATapConnectsAndSavesIt() throws Exception {
		tap(activity.findViewById(R.id.setting_button));
		tap(activity.findViewById(R.id.s_bluetooth_button));
		ListView list = find(activity.findViewById(R.id.mask_view), ListView.class);
		assertEquals(1, list.getCount());
		Button refresh = (Button) ((ViewGroup) ((ViewGroup) list.getParent()).getChildAt(2)).getChildAt(1);
		refresh.performClick();
		run(500);
		assertEquals(1, list.getCount());
		assertEquals(ChairStandIn.NAME, list.getItemAtPosition(0));

		pickDevice(activity, 0);
		assertTrue(banner(), banner().endsWith(activity.getString(R.string.status_connected)));
		assertTrue(chair.isConnected());
		DatabaseHelper saved = new DatabaseHelper(activity);
		assertEquals(ChairStandIn.NAME, saved.querySingle(Const.DB_DEVICENAME));
		assertEquals(chair.address, saved.querySingle(Const.DB_DEVICEADDRESS));
	}

	@Test
	public void aChairThatRefusesIsUnableToConnect() {
		chair.refusing = true;
		connect(activity);
		assertEquals(activity.getString(R.string.unable_to_connect), banner());
		assertTrue(!chair.isConnected());
	}

	@Test
	public void thePowerKeyLiftsTheMaskAndTheChairMustBeOnForTheAutoScreen() {
		connect(activity);
		run(1500);
		assertEquals(View.VISIBLE, mask().getVisibility());

		tap(activity.findViewById(R.id.power_button));
		run(1000);
		assertEquals(2, chair.state.nChairRunState);
		assertEquals(View.INVISIBLE, mask().getVisibility());
		tap(activity.findViewById(R.id.auto_button));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.auto_layout).getVisibility());
		tap(activity.findViewById(R.id.a_back_button));

		tap(activity.findViewById(R.id.power_button));
		run(1000);
		assertEquals(0, chair.state.nChairRunState);
		assertEquals(View.VISIBLE, mask().getVisibility());
		tap(activity.findViewById(R.id.auto_button));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.auto_layout).getVisibility());
		assertEquals(activity.getString(R.string.try_power_on), banner());
	}

	@Test
	public void aDamagedStateFrameIsIgnored() {
		connect(activity);
		run(1500);
		BluetoothChatService service = ReflectionHelpers.getField(activity, "mChatService");
		byte[] frame = chair.stateFrame();
		frame[1] = 2; // run state 2, but the checksum is that of run state 0
		chair.send(frame);
		chair.send(java.util.Arrays.copyOf(frame, 20));
		run(300);
		assertEquals(0, service.recievedState.nChairRunState);
		assertTrue(service.recievedState.inString.startsWith("F000"));
	}
}
