/*
 * Checks the connection between MainActivity and ChairStandIn chairs through the app's own keys
 * and screens. The tests cover the reconnect to the saved chair at the start, the
 * unable-to-connect banner when that chair refuses, switching chairs from the settings device list
 * with the choice saved in DatabaseHelper rows, the power key's effect on the mask, and a damaged
 * state frame being dropped. Before each test, tabletSettings grants location, turns Bluetooth on
 * and saves SAVED_CHAIR, and two chairs come into range. Time passes only through AppRun.run,
 * which turns the main looper.
 */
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
	/**
	 * The chair at SAVED_CHAIR, which the app reconnects to at its start.
	 */
	private ChairStandIn chair;
	/**
	 * A second chair in range that is not saved, so a test can switch to it.
	 */
	private ChairStandIn other;
	/**
	 * Set by each test from launch; banner, mask and the list helpers read it, so it must be set
	 * before they are called.
	 */
	private MainActivity activity;

	@Before
	public void start() {
		// tabletSettings first closes the activities of earlier tests, so none of their timers
		// reach these chairs.
		tabletSettings(true, true);
		chair = new ChairStandIn(SAVED_CHAIR).bringInRange();
		other = new ChairStandIn("00:11:22:33:CC:DD", "Other Chair").bringInRange();
	}

	/**
	 * The connection banner, compared with string resources such as the chair name plus
	 * status_connected.
	 */
	private String banner() {
		return ((TextView) activity.findViewById(R.id.connect_text)).getText().toString();
	}

	/**
	 * The power mask, which the tests find visible while the chair is off and invisible once it is
	 * on.
	 */
	private View mask() {
		return activity.findViewById(R.id.power_mask_view);
	}

	/** Opens the device list from settings and taps the row of the chair named name. */
	private void pickFromTheDeviceList(String name) {
		// The setting key and then its Bluetooth key open the device list under mask_view.
		tap(activity.findViewById(R.id.setting_button));
		tap(activity.findViewById(R.id.s_bluetooth_button));
		ListView list = find(activity.findViewById(R.id.mask_view), ListView.class);
		// Both chairs in range are listed.
		assertEquals(2, list.getCount());
		// The refresh button is found by position: the second child of the third child of the
		// list's parent.
		Button refresh = (Button) ((ViewGroup) ((ViewGroup) list.getParent()).getChildAt(2)).getChildAt(1);
		refresh.performClick();
		run(500);
		// The count is still two after the rescan, so it adds no duplicate rows.
		assertEquals(2, list.getCount());
		// No row order is assumed: row 0 is picked when it holds name, otherwise row 1.
		pickDevice(activity, list.getItemAtPosition(0).equals(name) ? 0 : 1);
	}

	/** The banner says chair is connected, it is, and it is the chair saved for the next start. */
	private void assertConnectedAndSaved(ChairStandIn saved) throws Exception {
		// The banner is the chair's name, a space, then status_connected.
		assertEquals(saved.name + " " + activity.getString(R.string.status_connected), banner());
		assertTrue(saved.isConnected());
		// These are the rows tabletSettings wrote, so both the name and the address must have been
		// overwritten by the pick.
		DatabaseHelper database = new DatabaseHelper(activity);
		assertEquals(saved.name, database.querySingle(Const.DB_DEVICENAME));
		assertEquals(saved.address, database.querySingle(Const.DB_DEVICEADDRESS));
	}

	@Test
	public void theSavedChairIsReconnectedAtTheStartAndThePowerKeyReachesIt() {
		activity = launch().get();
		// launch has run only 400 ms, and the reconnect comes about a second after the start.
		assertTrue(!chair.isConnected());
		run(1500);
		assertEquals(ChairStandIn.NAME + " " + activity.getString(R.string.status_connected), banner());
		assertTrue(chair.isConnected());
		// find returns only shown views, so null means no device list was opened.
		assertEquals(null, find(activity.findViewById(R.id.mask_view), ListView.class));
		tap(activity.findViewById(R.id.power_button));
		// The power switch must be the only key the chair has received.
		assertEquals(java.util.Arrays.asList(BluetoothTransfer.H10_KEY_POWER_SWITCH), chair.keys);
	}

	@Test
	public void aSavedChairThatRefusesIsUnableToConnectAndTheDeviceListConnectsAnotherAndSavesIt() throws Exception {
		// The refusing chair turns the connect down, which the banner reports as
		// unable_to_connect.
		chair.refusing = true;
		activity = launch().get();
		run(1500);
		assertEquals(activity.getString(R.string.unable_to_connect), banner());
		assertTrue(!chair.isConnected());

		// The device list still connects after the failed start.
		pickFromTheDeviceList(other.name);
		assertConnectedAndSaved(other);
	}

	@Test
	public void theDeviceListSwitchesFromTheSavedChairToAnotherAndSavesIt() throws Exception {
		activity = launch().get();
		// reconnected waits up to 50 turns of 100 ms for state 3, then 500 ms more for the chair's
		// state.
		reconnected(activity);
		pickFromTheDeviceList(other.name);
		assertConnectedAndSaved(other);
		// Switching drops the saved chair, so only one chair is connected.
		assertTrue(!chair.isConnected());
	}

	@Test
	public void thePowerKeyLiftsTheMaskAndTheChairMustBeOnForTheAutoScreen() {
		activity = launch().get();
		reconnected(activity);
		// Connected but not yet powered, so the mask still covers the screen.
		run(1000);
		assertEquals(View.VISIBLE, mask().getVisibility());

		tap(activity.findViewById(R.id.power_button));
		run(1000);
		// Run state 2 after power on, 0 after power off.
		assertEquals(2, chair.state.nChairRunState);
		assertEquals(View.INVISIBLE, mask().getVisibility());
		tap(activity.findViewById(R.id.auto_button));
		// With the chair on, the auto key opens auto_layout; a_back_button leaves it before the
		// next power tap.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.auto_layout).getVisibility());
		tap(activity.findViewById(R.id.a_back_button));

		tap(activity.findViewById(R.id.power_button));
		run(1000);
		assertEquals(0, chair.state.nChairRunState);
		assertEquals(View.VISIBLE, mask().getVisibility());
		tap(activity.findViewById(R.id.auto_button));
		// With the chair off, the auto layout stays hidden and the banner asks to power on.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.auto_layout).getVisibility());
		assertEquals(activity.getString(R.string.try_power_on), banner());
	}

	@Test
	public void aDamagedStateFrameIsIgnored() {
		activity = launch().get();
		reconnected(activity);
		// mChatService is private, so the service is read by reflection.
		BluetoothChatService service = ReflectionHelpers.getField(activity, "mChatService");
		byte[] frame = chair.stateFrame();
		frame[1] = 2; // run state 2, but the checksum is that of run state 0
		// The checksum no longer matches the data bytes, so parse drops this frame.
		chair.send(frame);
		// Of the 42-byte frame, only SOI and 19 data bytes are sent. No EOI follows, so the buffer
		// never parses them.
		chair.send(java.util.Arrays.copyOf(frame, 20));
		run(300);
		// recievedState still holds the last good frame, whose run state is 0.
		assertEquals(0, service.recievedState.nChairRunState);
		// inString is that good frame in hex: F0 and then run state 00.
		assertTrue(service.recievedState.inString.startsWith("F000"));
	}
}
