/*
 * Presses the app's keys against a powered-on ChairStandIn and checks both sides of each exchange.
 * On the chair side, the tests check the key ids it receives and the state fields it sets. On the
 * app side, they check how the chair's reported state comes back: key values, dimming, refused
 * popovers, the time text, image sets and beeps. Before each test, the app reconnects to the saved
 * chair and taps power, so every test starts with the chair on. Most checks wait 1500 ms after a
 * key, so the chair's next state has reached the app and been applied.
 */
package prirefen.infinify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirefen.infinify.AppRun.*;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import chair.ChairStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
	private ChairStandIn chair;
	private MainActivity activity;

	@Before
	public void chairOn() {
		tabletSettings(true, true);
		chair = new ChairStandIn(SAVED_CHAIR).bringInRange();
		activity = launch().get();
		reconnected(activity);
		tap(key(R.id.power_button));
		run(1500);
	}

	/**
	 * Every key used here is an XButton; the cast fails for any other view.
	 */
	private XButton key(int id) {
		return (XButton) activity.findViewById(id);
	}

	/** Opens the popover of sender and picks its item; the chair's answer is then shown. */
	private void pick(int sender, int item) {
		// The first tap opens the popover; buttonGroup holds its items in order, and the item
		// index is what most keys later show as value.
		tap(key(sender));
		tap(key(sender).buttonGroup.get(item));
		run(1500);
	}

	private int lastKey() {
		// chair.keys logs the received key ids in order.
		return chair.keys.get(chair.keys.size() - 1);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theTwelveProgramKeysStartTheirProgramWhichIsLitOnBothScreens() {
		// menu and auto list the same six programs in the same order, so index i pairs a main key
		// with its auto-screen twin.
		int[] menu = {R.id.recover_button, R.id.strech_button, R.id.relax_button, R.id.pain_recover_button,
				R.id.upper_body_auto_button, R.id.lower_body_auto_button};
		int[] auto = {R.id.a_recover_button, R.id.a_strech_button, R.id.a_relax_button, R.id.a_pain_recover_button,
				R.id.a_upper_body_auto_button, R.id.a_lower_body_auto_button};
		for (int i = 0; i < 6; i++) {
			tap(key(menu[i]));
			// Both keys of a pair send the same id: recover 16 up to lower body auto 21.
			assertEquals(16 + i, lastKey());
			tap(key(auto[i]));
			assertEquals(16 + i, lastKey());
		}
		// relax is index 2, id 18; the chair reports nBackSubRunMode 3, the index plus one.
		tap(key(R.id.relax_button));
		run(1500);
		assertEquals(3, chair.state.nBackSubRunMode);
		for (int i = 0; i < 6; i++) {
			// Only the relax pair is lit, on both screens.
			assertEquals(i == 2 ? 1 : 0, key(menu[i]).value);
			assertEquals(i == 2 ? 1 : 0, key(auto[i]).value);
		}
		assertEquals("20 min", text(R.id.timeView).trim());
		// The whole debug text is the failure message, so a mismatch shows what was there.
		assertTrue(text(R.id.debug_text), text(R.id.debug_text).contains("程序 3 "));
		// The debug text ends with the latest frame in hex: F0, two digits for each of the 40
		// bytes between the ends (80 in all), F1 and a space. (?s) lets .* cross lines.
		assertTrue(text(R.id.debug_text).matches("(?s).*\\nF0[0-9A-F]{" + 2 * (BluetoothChatService.STATE_FRAME_SIZE - 2) + "}F1 "));
	}

	@Test
	public void theAutoScreenKeysAndPopovers() {
		tap(key(R.id.auto_button));
		tap(key(R.id.a_airbag_auto_button));
		tap(key(R.id.a_heat_button));
		tap(key(R.id.a_zero_button));
		// Strength item 4 sets airBagStrength 4: here the item index is the level itself.
		pick(R.id.a_airbag_strength_button, 4);
		assertEquals(1, chair.state.airbagAuto);
		assertEquals(1, chair.state.bKeyWaistHeat);
		assertEquals(1, chair.state.zeroLocate);
		assertEquals(4, chair.state.airBagStrength);
		assertEquals(1, key(R.id.a_airbag_auto_button).value);
		assertEquals(1, key(R.id.a_heat_button).value);
		assertEquals(1, key(R.id.a_zero_button).value);
		assertEquals(4, key(R.id.a_airbag_strength_button).value);

		// with airbag auto on, the roller key turns the roller on and off
		tap(key(R.id.a_roller_button));
		run(1500);
		// With airbag auto on, the first tap sets roller PWM 2 and the second sets bRollerEnable
		// to 0.
		assertEquals(2, chair.state.nRollerPWM);
		tap(key(R.id.a_roller_button));
		run(1500);
		assertEquals(0, chair.state.bRollerEnable);
		// Airbag auto is turned off first; the roller key then opens a popover, and item 3 sets
		// PWM 3.
		tap(key(R.id.a_airbag_auto_button));
		run(1500);
		pick(R.id.a_roller_button, 3);
		assertEquals(3, chair.state.nRollerPWM);
		assertEquals(3, key(R.id.a_roller_button).value);
	}

	@Test
	public void theManualTechniquesHeatAndLegKeys() {
		tap(key(R.id.manual_button));
		int[] techniques = {R.id.m_knead_button, R.id.m_knock_button, R.id.m_knead_knock_button, R.id.m_tap_button,
				R.id.m_shiatu_button, R.id.m_music_button};
		// The i-th technique sets nMaunalSubMode i + 1 (knead 1, music 6), and only its own key is
		// lit.
		for (int i = 0; i < 6; i++) {
			tap(key(techniques[i]));
			run(1500);
			assertEquals(i + 1, chair.state.nMaunalSubMode);
			for (int k = 0; k < 6; k++) assertEquals(k == i ? 1 : 0, key(techniques[k]).value);
		}
		tap(key(R.id.m_heat_button));
		run(1500);
		assertEquals(1, key(R.id.m_heat_button).value);
		// A press alone, not a tap: the leg stretch motor runs (1) while held and stops (0) on
		// release.
		press(key(R.id.m_leg_strech_button), MotionEvent.ACTION_DOWN);
		run(300);
		assertEquals(1, chair.legExtendMotor);
		press(key(R.id.m_leg_strech_button), MotionEvent.ACTION_UP);
		run(300);
		assertEquals(0, chair.legExtendMotor);
	}

	@Test
	public void theManualPopoversSelectAndLightTheirItem() {
		tap(key(R.id.manual_button));
		// A technique is chosen first, because with none the speed and part popovers are refused.
		tap(key(R.id.m_knead_button));
		run(1500);
		// Speed item 5 sets nCurKneadKnockSpeed 6, the index plus one, while the key shows 5.
		pick(R.id.m_velocity_button, 5);
		assertEquals(6, chair.state.nCurKneadKnockSpeed);
		assertEquals(5, key(R.id.m_velocity_button).value);
		// Part item 2 sets nKeyBackLocate 3; both the key's value and item 2 show 2 and lit.
		pick(R.id.m_part_button, 2);
		assertEquals(3, chair.state.nKeyBackLocate);
		assertEquals(2, key(R.id.m_part_button).value);
		assertEquals(1, key(R.id.m_part_button).buttonGroup.get(2).value);
		pick(R.id.m_roller_button, 1);
		assertEquals(1, chair.state.nRollerPWM);
		// Airpart item 3 sets airBagFunPartLeg, yet the key's value is 1, not the item index.
		pick(R.id.m_airpart_button, 3);
		assertEquals(1, chair.state.airBagFunPartLeg);
		assertEquals(1, key(R.id.m_airpart_button).value);
		// An airbag part is now chosen, so the strength popover opens; item 2 sets strength 2.
		pick(R.id.m_airbag_strength_button, 2);
		assertEquals(2, chair.state.airBagStrength);
		assertEquals(2, key(R.id.m_airbag_strength_button).value);
		tap(key(R.id.manual_zero_button));
		run(1500);
		assertEquals(1, key(R.id.manual_zero_button).value);
	}

	@Test
	public void theWidthKeyShowsThreeLessTheChairsWidth() {
		tap(key(R.id.manual_button));
		// Tap technique, because knead keeps the width key dimmed.
		tap(key(R.id.m_tap_button));
		run(1500);
		// The width is 3 less the item: item 0 gives 3, item 2 gives 1. The key's value stays the
		// item, and only the picked item is lit.
		pick(R.id.m_extend_button, 0);
		assertEquals(3, chair.state.nKeyKneadWidth);
		assertEquals(0, key(R.id.m_extend_button).value);
		pick(R.id.m_extend_button, 2);
		assertEquals(1, chair.state.nKeyKneadWidth);
		assertEquals(2, key(R.id.m_extend_button).value);
		assertEquals(1, key(R.id.m_extend_button).buttonGroup.get(2).value);
		assertEquals(0, key(R.id.m_extend_button).buttonGroup.get(0).value);
	}

	@Test
	public void keysAreDimmedAndTheirPopoversRefusedInTheChairStatesTheCodeNames() {
		tap(key(R.id.manual_button));
		// no technique yet: speed, width and part are dimmed and refused
		assertEquals(0.4f, key(R.id.m_velocity_button).getAlpha(), 0.001);
		assertEquals(0.4f, key(R.id.m_part_button).getAlpha(), 0.001);
		tap(key(R.id.m_part_button));
		assertEquals(View.INVISIBLE, ((View) key(R.id.m_part_button).popOverController.popWindow).getVisibility());
		// no airbag part: the airbag strength popover is refused
		tap(key(R.id.m_airbag_strength_button));
		assertEquals(View.INVISIBLE, ((View) key(R.id.m_airbag_strength_button).popOverController.popWindow).getVisibility());

		tap(key(R.id.m_shiatu_button)); // shiatsu: speed dimmed, width and part usable
		run(1500);
		assertEquals(0.4f, key(R.id.m_velocity_button).getAlpha(), 0.001);
		assertEquals(1.0f, key(R.id.m_extend_button).getAlpha(), 0.001);
		assertEquals(1.0f, key(R.id.m_part_button).getAlpha(), 0.001);
		tap(key(R.id.m_velocity_button));
		assertEquals(View.INVISIBLE, ((View) key(R.id.m_velocity_button).popOverController.popWindow).getVisibility());

		// Knead makes speed usable again and keeps width dimmed, so the speed popover now opens.
		tap(key(R.id.m_knead_button)); // knead: width stays dimmed, speed usable
		run(1500);
		assertEquals(1.0f, key(R.id.m_velocity_button).getAlpha(), 0.001);
		assertEquals(0.4f, key(R.id.m_extend_button).getAlpha(), 0.001);
		tap(key(R.id.m_velocity_button));
		assertEquals(View.VISIBLE, ((View) key(R.id.m_velocity_button).popOverController.popWindow).getVisibility());
	}

	@Test
	public void the3DPopoversShowForA3DChairWhichIsRememberedForTheNextStart() {
		// The 3D keys are shown for this chair from the start.
		assertEquals(View.VISIBLE, key(R.id.mode_3d_button).getVisibility());
		// Mode item 1 sets n3DSkillMode 2, and strength item 4 sets 5: each is the index plus one.
		pick(R.id.mode_3d_button, 1);
		assertEquals(2, chair.state.n3DSkillMode);
		assertEquals(1, key(R.id.mode_3d_button).value);
		pick(R.id.strength_3d_button, 4);
		assertEquals(5, chair.state.n3DModeStrength);
		assertEquals(4, key(R.id.strength_3d_button).value);

		// A second activity is built outside launch, so closeAll never destroys it. Right after
		// setup, with no run, its 3D strength key is already shown, which the Enable3D preference
		// allows.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, next.findViewById(R.id.strength_3d_button).getVisibility());
		assertTrue(activity.getSharedPreferences("massage.prefer.xml", Context.MODE_PRIVATE).getBoolean("Enable3D", false));
	}

	@Test
	public void aNewProgramChairGetsTheNewImageSet() {
		// bIsNewProc is set on the chair directly; 2500 ms lets a state frame carry it to the app.
		chair.state.bIsNewProc = 1;
		run(2500);
		// imageGroup holds drawable ids, and the new set replaces the first two images.
		assertEquals(R.drawable.a1f101, (int) key(R.id.recover_button).imageGroup.get(0));
		assertEquals(R.drawable.a2g102, (int) key(R.id.a_lower_body_auto_button).imageGroup.get(1));
	}

	@Test
	public void positionKeysRunTheirMotorFromPressToReleaseLeavingOrCancel() {
		// While held, back up runs the back pad motor (1) and back down runs it the other way (2);
		// release or cancel stops it (0).
		press(key(R.id.back_up_button), MotionEvent.ACTION_DOWN);
		run(300);
		assertEquals(1, chair.state.nCurBackPadMotorState);
		press(key(R.id.back_up_button), MotionEvent.ACTION_UP);
		run(300);
		assertEquals(0, chair.state.nCurBackPadMotorState);

		press(key(R.id.leg_down_button), MotionEvent.ACTION_DOWN);
		run(300);
		assertEquals(2, chair.state.nCurLegPadMotorState);
		View legDown = key(R.id.leg_down_button).findViewById(R.id.back_layout);
		// A move to (-40, -40), off the key, ends the press: the motor stops and key 107 is sent.
		touch(legDown, MotionEvent.ACTION_MOVE, -40, -40);
		run(300);
		assertEquals(0, chair.state.nCurLegPadMotorState);
		assertEquals(107, lastKey());
		// back on the key, the release then sends nothing more
		touch(legDown, MotionEvent.ACTION_MOVE, 2, 2);
		touch(legDown, MotionEvent.ACTION_UP, 2, 2);
		run(300);
		assertEquals(1, java.util.Collections.frequency(chair.keys, 107));
		// a cancel from the parent ends the press as leaving does
		press(key(R.id.back_down_button), MotionEvent.ACTION_DOWN);
		run(300);
		assertEquals(2, chair.state.nCurBackPadMotorState);
		press(key(R.id.back_down_button), MotionEvent.ACTION_CANCEL);
		run(300);
		assertEquals(0, chair.state.nCurBackPadMotorState);

		// the shoulder keys open only during an auto program's shoulder adjust
		assertEquals(View.VISIBLE, activity.findViewById(R.id.shoulder_adjust_view).getVisibility());
		tap(key(R.id.recover_button));
		run(1500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.shoulder_adjust_view).getVisibility());
		press(key(R.id.shoulder_up_button), MotionEvent.ACTION_DOWN);
		run(300);
		// The walk motor runs (1) while shoulder up is held and stops (0) on release.
		assertEquals(1, chair.walkMotor);
		press(key(R.id.shoulder_up_button), MotionEvent.ACTION_UP);
		run(300);
		assertEquals(0, chair.walkMotor);
	}

	@Test
	public void aTouchOutsideThePopoverClosesItEachTimeItIsOpened() {
		tap(key(R.id.setting_button));
		// The same controller is used in both rounds, so closing must still work after the popover
		// reopens.
		PopOverController pop = key(R.id.s_time_setting_button).popOverController;
		for (int i = 0; i < 2; i++) {
			tap(key(R.id.s_time_setting_button));
			assertEquals(View.VISIBLE, pop.popWindow.getVisibility());
			// A touch down at (1, 1) on popLayout's first child closes the popover.
			touch(pop.popLayout.getChildAt(0), MotionEvent.ACTION_DOWN, 1, 1);
			run(300);
			assertEquals(View.INVISIBLE, pop.popWindow.getVisibility());
		}
	}

	@Test
	public void theWorkTimePopoverSetsTheTimeShownInWholeMinutesRoundedUp() {
		tap(key(R.id.setting_button));
		pick(R.id.s_time_setting_button, 0);
		// Item 0 is 600 s, shown as 10 min.
		assertEquals(600, chair.state.timeSecond);
		assertEquals("10 min", text(R.id.timeView).trim());
		chair.state.timeSecond = 150;
		run(1500);
		// 150 s is 2.5 min, rounded up to 3; 120 s is exactly 2; 0 clears the text instead of
		// showing 0 min.
		assertEquals("3 min", text(R.id.timeView).trim());
		chair.state.timeSecond = 120;
		run(1500);
		assertEquals("2 min", text(R.id.timeView).trim());
		chair.state.timeSecond = 0;
		run(1500);
		assertEquals("", text(R.id.timeView));

		// After power off, the time popover is refused.
		tap(key(R.id.power_button));
		run(1500);
		tap(key(R.id.s_time_setting_button));
		assertEquals(View.INVISIBLE, ((View) key(R.id.s_time_setting_button).popOverController.popWindow).getVisibility());
	}

	@Test
	public void eachBeepTheChairAsksForPlaysOnceUnlessBeepsAreOff() {
		// soundManager is private; ShadowSoundPool records each play by its resource.
		SoundManager sounds = ReflectionHelpers.getField(activity, "soundManager");
		ShadowSoundPool pool = shadowOf(sounds.mSoundPool);
		// The chair asked for b1 at power on, in chairOn.
		assertTrue(pool.wasResourcePlayed(R.raw.b1)); // power
		tap(key(R.id.setting_button));
		tap(key(R.id.s_time_setting_button));
		// Picking time item 1 makes the chair ask for b3, and within 2500 ms it plays exactly
		// once.
		tap(key(R.id.s_time_setting_button).buttonGroup.get(1));
		run(2500);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.b3).size());

		// The prompt key turns beeps off: the next time pick reaches the chair (1800 s), yet b3 is
		// not played again.
		tap(key(R.id.s_prompt_button));
		pick(R.id.s_time_setting_button, 2);
		run(1000);
		assertEquals(1800, chair.state.timeSecond);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.b3).size());
	}
}
