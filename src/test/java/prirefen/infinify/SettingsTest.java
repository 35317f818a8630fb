/*
 * Robolectric tests of the settings screen, each on the activity that start() launches. Toggled
 * settings must act at once and still hold in a second launch. Back leads from settings to the
 * menu and then to an exit dialog, the help key must start a browser, and click sounds must follow
 * the music stream's volume. Clicks are counted through the shadow of the SoundPool inside the
 * activity's SoundManager.
 */
package prirefen.infinify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirefen.infinify.AppRun.*;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainActivity activity;

	@Before
	public void start() {
		// Both flags true: StartTest shows that either one false brings up a location dialog or a
		// Bluetooth request instead of the menu.
		tabletSettings(true, true);
		activity = launch().get();
	}

	private XButton key(MainActivity on, int id) {
		return (XButton) on.findViewById(id);
	}

	private static ShadowSoundPool sounds(MainActivity on) {
		// The field soundManager is read by reflection; the shadow records each playback with its
		// resource id and volumes.
		return shadowOf(ReflectionHelpers.<SoundManager>getField(on, "soundManager").mSoundPool);
	}

	private static boolean keepsScreenOn(MainActivity on) {
		return (on.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void settingsAreToggledAppliedSavedAndRestoredOnTheNextStart() {
		assertTrue(keepsScreenOn(activity));
		tap(key(activity, R.id.setting_button));
		assertEquals(1, sounds(activity).getResourcePlaybacks(R.raw.sound_view_clicked).size());
		tap(key(activity, R.id.s_click_sound_button));
		tap(key(activity, R.id.s_prompt_button));
		tap(key(activity, R.id.allways_on_button));
		// The count goes from 1 to only 2 across these three taps, since the click-sound key turns
		// clicks off for the taps after it.
		assertEquals(2, sounds(activity).getResourcePlaybacks(R.raw.sound_view_clicked).size());
		assertFalse(keepsScreenOn(activity));

		MainActivity next = launch().get();
		// A second launch reads the saved values; 0 is each key's off state here.
		assertEquals(0, key(next, R.id.s_click_sound_button).value);
		assertEquals(0, key(next, R.id.s_prompt_button).value);
		assertEquals(0, key(next, R.id.allways_on_button).value);
		assertFalse(keepsScreenOn(next));
		tap(key(next, R.id.setting_button));
		// The settings key, which played once in the first activity, is now silent.
		assertEquals(0, sounds(next).getResourcePlaybacks(R.raw.sound_view_clicked).size());
	}

	@Test
	public void backReturnsToTheMenuWhereItAsksToExit() {
		tap(key(activity, R.id.setting_button));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(600);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.setting_layout).getVisibility());
		assertEquals(null, ShadowDialog.getLatestDialog());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		// Negative dismisses without finishing; the later positive click goes to this same dialog
		// object.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run(300);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(300);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theHelpKeyOpensTheMakersPageInTheTabletsBrowser() {
		// Robolectric now throws ActivityNotFoundException for an intent that nothing resolves, so
		// the help intent must match the browser registered below.
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName otherBrowser = new ComponentName("org.example.web", "org.example.web.Browser");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(otherBrowser);
		IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
		pages.addCategory(Intent.CATEGORY_DEFAULT);
		// Only http matches this filter; an https link would pass the startsWith check below but
		// not this filter.
		pages.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(otherBrowser, pages);
		tap(key(activity, R.id.about_button));
		tap(key(activity, R.id.h_about_button));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http"));
	}

	@Test
	public void theVolumeKeysSetTheVolumeOfTheAppsSounds() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		run(300);
		tap(key(activity, R.id.about_button));
		// Integer division comes before the cast: with a maximum of 15 the stream sits at 7, and
		// the expected left volume is 7/15, about 0.467.
		float expected = (float) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(expected, sounds(activity).getResourcePlaybacks(R.raw.sound_view_clicked).get(0).leftVolume, 0.001);
	}
}
