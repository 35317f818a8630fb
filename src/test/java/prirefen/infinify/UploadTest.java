/*
 * Robolectric tests of the firmware upload to a ChairStandIn, which takes XMODEM-CRC blocks and
 * keeps their data in upload. Each test writes a random image, puts the chair in range at
 * SAVED_CHAIR and launches. Most tests then reconnect and upload through the program key and its
 * confirm dialog. Results are read from the latest dialog's title or from the connect_text banner.
 * The chair's answering, answeringEnd and refusing flags make it fall silent mid-upload, ignore
 * the end, or refuse connections.
 */
package prirefen.infinify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirefen.infinify.AppRun.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import chair.ChairStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app looks for its firmware image at fixed paths, so these tests put one at /sdcard/RT8600.bin. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private static final File SDCARD = new File("/sdcard");
	private static final File IMAGE = new File(SDCARD, "RT8600.bin");
	/**
	 * 717 bytes: five whole 128-byte blocks and 77 over, so the sixth block carries 51 bytes of
	 * padding.
	 */
	private final byte[] image = new byte[5 * 128 + 77];
	private boolean madeSdcard;
	private ChairStandIn chair;

	@Before
	public void imageAndChair() throws Exception {
		// Seed 7 gives the same image on every run.
		new Random(7).nextBytes(image);
		// mkdir is true only when it created the directory, so removeImage deletes /sdcard only in
		// that case.
		madeSdcard = SDCARD.mkdir();
		Files.write(IMAGE.toPath(), image);
		tabletSettings(true, true);
		chair = new ChairStandIn(SAVED_CHAIR).bringInRange();
	}

	@After
	public void removeImage() {
		IMAGE.delete();
		if (madeSdcard) SDCARD.delete();
	}

	/** The program key, then OK on the confirm dialog. */
	private static void upload(MainActivity activity) {
		tap(activity.findViewById(R.id.setting_button));
		tap(activity.findViewById(R.id.program_button));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(200);
	}

	private static String title() {
		// AlertDialog has no title getter, so the title comes from its shadow.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	/** Runs until the upload's progress dialog closes. */
	private static void finished() {
		// The dialog is taken before the loop, so this must be called while the progress dialog is
		// the latest one; the loop gives up after 100 rounds of run(100).
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && progress.isShowing(); i++) run(100);
	}

	private static String banner(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.connect_text)).getText().toString();
	}

	@Test
	public void theImageArrivesWholeAtTheChairAndSuccessIsShown() {
		MainActivity activity = launch().get();
		reconnected(activity);
		upload(activity);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		finished();
		assertEquals(100, progress.getProgress());
		assertEquals(activity.getString(R.string.programming_success), title());
		byte[] taken = chair.upload.toByteArray();
		assertEquals(6 * 128, taken.length);
		assertArrayEquals(image, Arrays.copyOf(taken, image.length));
		// 768 minus 717 leaves 51 bytes, each the XMODEM padding byte 0x1A.
		for (int i = image.length; i < taken.length; i++) assertEquals(0x1A, taken[i]);
	}

	@Test
	public void aChairThatStopsAnsweringFailsTheUpload() throws Exception {
		// 12800 zero bytes, or 100 blocks, so the upload is still running when the chair goes
		// silent after two blocks (256 bytes), waited for in steps of run(10).
		Files.write(IMAGE.toPath(), new byte[100 * 128]);
		MainActivity activity = launch().get();
		reconnected(activity);
		upload(activity);
		for (int i = 0; i < 300 && chair.upload.size() < 256; i++) run(10);
		chair.answering = false;
		finished();
		assertEquals(activity.getString(R.string.programming_failed), title());
	}

	@Test
	public void aChairThatLeavesTheEndUnansweredFailsTheUpload() {
		// The chair takes every block but leaves EOT without an ACK.
		chair.answeringEnd = false;
		MainActivity activity = launch().get();
		reconnected(activity);
		upload(activity);
		finished();
		// All six blocks arrive, so only the missing answer to the end fails the upload.
		assertEquals(6 * 128, chair.upload.size());
		assertEquals(activity.getString(R.string.programming_failed), title());
	}

	@Test
	public void anImageAfterOneOfWholeBlocksArrivesWhole() throws Exception {
		// Exactly two whole blocks and no padding; the second upload then checks that nothing from
		// this one leaks into a longer image.
		Files.write(IMAGE.toPath(), new byte[2 * 128]);
		MainActivity activity = launch().get();
		reconnected(activity);
		upload(activity);
		finished();
		Files.write(IMAGE.toPath(), image);
		upload(activity);
		finished();
		assertEquals(activity.getString(R.string.programming_success), title());
		assertArrayEquals(image, Arrays.copyOf(chair.upload.toByteArray(), image.length));
	}

	@Test
	public void afterAnImageThatCannotBeReadTheOneBeforeIsNotUploaded() {
		MainActivity activity = launch().get();
		BluetoothChatService service = ReflectionHelpers.getField(activity, "mChatService");
		// Drives ProgramManager's singleton directly: a good init followed by a failed one must
		// leave no image, so startProgram returns false.
		ProgramManager.getInstance().init(IMAGE, service);
		ProgramManager.getInstance().init(new File(SDCARD, "missing.bin"), service);
		assertFalse(ProgramManager.getInstance().startProgram());
	}

	@Test
	public void cancelStopsTheUpload() {
		MainActivity activity = launch().get();
		reconnected(activity);
		upload(activity);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run(3000);
		assertEquals(activity.getString(R.string.programming_canceled), banner(activity));
		assertTrue(chair.upload.size() < image.length);
	}

	@Test
	public void withoutAnImageOrAConnectionItSaysSo() {
		// While refusing, the chair answers each connection with status 133 and a disconnect, so
		// after run(1500) the app is left without a link.
		chair.refusing = true;
		MainActivity unconnected = launch().get();
		run(1500);
		upload(unconnected);
		assertEquals(unconnected.getString(R.string.status_not_connected), banner(unconnected));

		// Next comes a chair that accepts connections, but no image file.
		IMAGE.delete();
		chair.refusing = false;
		MainActivity noImage = launch().get();
		reconnected(noImage);
		upload(noImage);
		assertEquals(noImage.getString(R.string.file_not_found), banner(noImage));
	}
}
