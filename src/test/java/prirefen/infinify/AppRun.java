package prirefen.infinify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import chair.ChairStandIn;

/** Runs the app as the tablet would: the tablet's settings, then real time with the main looper turned. */
public class AppRun {
	/** The chair that the tablet connected to before: the app reconnects to it at its start. */
	public static final String SAVED_CHAIR = "00:11:22:33:AA:BB";

	/**
	 * A tablet as a test finds it: the activities of earlier tests closed, these settings made, and
	 * SAVED_CHAIR saved in the rows the app reads, as its last connection would have left them.
	 */
	public static void tabletSettings(boolean locationGranted, boolean bluetoothOn) {
		closeAll();
		Application app = RuntimeEnvironment.getApplication();
		if (locationGranted) {
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		}
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		DatabaseHelper saved = new DatabaseHelper(app);
		saved.insertSingle(Const.DB_DEVICENAME, ChairStandIn.NAME);
		saved.insertSingle(Const.DB_DEVICEADDRESS, SAVED_CHAIR);
	}

	private static final List<ActivityController<MainActivity>> launched = new ArrayList<ActivityController<MainActivity>>();

	/** Closes every activity launched, so that no timer of theirs runs on. */
	public static void closeAll() {
		for (ActivityController<MainActivity> controller : launched) controller.pause().stop().destroy();
		launched.clear();
	}

	public static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		launched.add(controller);
		run(400);
		return controller;
	}

	/** Lets ms of real time pass, turning the main looper as it goes. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		} while (System.currentTimeMillis() < end);
	}

	/** Picks the Nth row of the device list that settings' Bluetooth key opens. */
	public static void pickDevice(MainActivity activity, int row) {
		ListView list = find(activity.findViewById(R.id.mask_view), ListView.class);
		list.performItemClick(list.getChildAt(row), row, row);
		run(1000);
	}

	/** Runs until the app has reconnected to the saved chair, about a second after its start, and has the chair's state. */
	public static void reconnected(MainActivity activity) {
		BluetoothChatService service = ReflectionHelpers.getField(activity, "mChatService");
		for (int i = 0; i < 50 && service.getState() != 3; i++) run(100);
		run(500);
	}

	/** The first shown view of the type under view. */
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) return type.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Presses and releases an XButton, as a finger would. */
	public static void tap(View button) {
		press(button, MotionEvent.ACTION_DOWN);
		press(button, MotionEvent.ACTION_UP);
		run(400);
	}

	public static void press(View button, int action) {
		touch(button.findViewById(R.id.back_layout), action, 2, 2);
	}

	/** One touch event at (x, y) on view. */
	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
