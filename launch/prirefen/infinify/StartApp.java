package prirefen.infinify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import chair.ChairStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test of the suite: launches MainActivity under Robolectric on a tablet with
 * Bluetooth on and location granted and the chair stand-in in range, turns the main looper, and writes target/start-0.png. Each
 * step of -Dkeys (comma separated: a view id such as setting_button, item:N for the Nth row of the
 * device list, ok or cancel for the open dialog) is then taken in turn and pictured as
 * target/start-1.png, target/start-2.png, ...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppRun.tabletSettings(true, true);
		new ChairStandIn(AppRun.SAVED_CHAIR).bringInRange();
		MainActivity activity = AppRun.launch().get();
		AppRun.run(2000);
		picture(activity, 0);
		String keys = System.getProperty("keys", "");
		int step = 0;
		for (String key : keys.split(",")) {
			if (key.isEmpty()) continue;
			if (key.startsWith("item:")) {
				AppRun.pickDevice(activity, Integer.parseInt(key.substring(5)));
			} else if (key.equals("ok") || key.equals("cancel")) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				((AlertDialog) dialog).getButton(key.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			} else {
				View view = activity.findViewById(activity.getResources().getIdentifier(key, "id", activity.getPackageName()));
				if (view instanceof XButton) AppRun.tap(view);
				else view.performClick();
			}
			AppRun.run(2000);
			picture(activity, ++step);
		}
	}

	private static void picture(MainActivity activity, int step) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-" + step + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/start-" + step + ".png");
	}
}
