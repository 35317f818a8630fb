/*
 * Robolectric tests of what a launch shows for each pair of tabletSettings flags. With both true
 * it opens on the menu, from which the settings and about screens open. With the first false a
 * location dialog appears, whose allow key requests coarse and fine location and whose deny key
 * finishes the activity. With the second false it asks to enable Bluetooth and finishes when that
 * is declined.
 */
package prirefen.infinify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirefen.infinify.AppRun.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void opensOnTheMenuAndItsScreensOpenFromIt() {
		tabletSettings(true, true);
		MainActivity activity = launch().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.setting_layout).getVisibility());
		assertEquals(null, ShadowDialog.getLatestDialog());

		tap(activity.findViewById(R.id.setting_button));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_layout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());

		tap(activity.findViewById(R.id.s_back_button));
		tap(activity.findViewById(R.id.about_button));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.about_layout).getVisibility());
		assertTrue(((TextView) activity.findViewById(R.id.textView_about)).getText().length() > 0);
	}

	@Test
	public void withoutLocationPermissionTheDialogAsksAndDenyCloses() {
		tabletSettings(false, true);
		MainActivity allowing = launch().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The location dialog is already showing after the launch, before any key is touched.
		assertTrue(dialog.isShowing());
		dialog.getWindow().findViewById(R.id.allow).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(allowing).getLastRequestedPermission();
		// assertArrayEquals compares by position, so coarse location must be requested before
		// fine.
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
				request.requestedPermissions);
		assertTrue(!allowing.isFinishing());

		// The flags still stand, so this second launch shows its own dialog, which getLatestDialog
		// now returns.
		MainActivity denying = launch().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(R.id.deny).performClick();
		assertTrue(denying.isFinishing());
	}

	@Test
	public void withBluetoothOffItAsksToEnableAndClosesWhenDeclined() {
		tabletSettings(true, false);
		MainActivity activity = launch().get();
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
		// Hands a cancelled result back for the enable request, as a user saying no would.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}
