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

/** Runs the app as the tablet would: the tablet's settings, then real time with the main looper turned. */
public class AppRun {
	/** A tablet as a test finds it: the activities of earlier tests closed, these settings made. */
	public static void tabletSettings(boolean locationGranted, boolean bluetoothOn) {
		closeAll();
		Application app = RuntimeEnvironment.getApplication();
		if (locationGranted) {
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		}
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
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

	/** Connects to the chair through settings' Bluetooth key and the device list, then returns to the menu. */
	public static void connect(MainActivity activity) {
		tap(activity.findViewById(R.id.setting_button));
		tap(activity.findViewById(R.id.s_bluetooth_button));
		pickDevice(activity, 0);
		tap(activity.findViewById(R.id.s_back_button));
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
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 2, 2, 0);
		button.findViewById(R.id.back_layout).dispatchTouchEvent(event);
		event.recycle();
	}
}
