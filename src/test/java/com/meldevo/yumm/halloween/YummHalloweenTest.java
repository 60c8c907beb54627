/*
 * Drives the game through its launched activity. Touches are sent as MotionEvents at fixed picture
 * points, fake time on the main looper is advanced in small steps, and progress is read from the
 * private fields mCurrentAnimation and mCurrentState and from the player drawn in the animation
 * view. Sounds are checked on the SoundPool shadow, settings in shared preferences, and dialogs
 * and started intents through their shadows. A second launch in a test reads the preferences saved
 * before it.
 */
package com.meldevo.yumm.halloween;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.meldevo.yumm.YummAnimation;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the game does, through the launched YummHalloween: 320x470 screen, so 1 px = 1 picture px. */
@RunWith(RobolectricTestRunner.class)
public class YummHalloweenTest {

	/**
	 * Points as x then y in picture pixels: MOUTH is pressed to play, and OUTSIDE is a tap away
	 * from it.
	 */
	private static final int[] MOUTH = {160, 240};
	private static final int[] OUTSIDE = {32, 48};

	private ActivityController<YummHalloween> controller;
	private YummHalloween activity;

	@Before
	public void setUp() {
		// Gives every media source a 600000 ms duration and no preparation delay, so the
		// background player can prepare and play under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	private void launch() {
		controller = Robolectric.buildActivity(YummHalloween.class).setup();
		activity = controller.get();
	}

	/**
	 * Walks up the class chain because getDeclaredField only sees the fields the class itself
	 * declares.
	 */
	static Object get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	private int clip() {
		return (Integer) get(activity, "mCurrentAnimation");
	}

	private int state() {
		return (Integer) get(activity, "mCurrentState");
	}

	private YummAnimation animation() {
		return (YummAnimation) ((ImageView) activity.findViewById(R.id.animation)).getDrawable();
	}

	/**
	 * The first id of the loaded list tells which image set a clip uses.
	 */
	private int firstFrame() {
		return ((int[]) get(animation(), "resourceList"))[0];
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Moves time on until done, and gives the clips played on the way (a clip again after another counts again). */
	private List<Integer> runUntil(BooleanSupplier done) {
		// A clip is added only when it differs from the last one recorded, so 2, 5, 2 gives three
		// entries.
		List<Integer> clips = new ArrayList<>(List.of(clip()));
		// Moves in 5 ms steps and fails after 60000 ms of fake time, naming the clips seen so far.
		for (int ms = 0; !done.getAsBoolean(); ms += 5) {
			assertTrue("timed out after clips " + clips, ms < 60000);
			idle(5);
			if (clip() != clips.get(clips.size() - 1)) {
				clips.add(clip());
			}
		}
		return clips;
	}

	private void touch(int action, int[] at) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private void openMouth() {
		touch(MotionEvent.ACTION_DOWN, OUTSIDE);
		touch(MotionEvent.ACTION_UP, OUTSIDE);
		runUntil(() -> state() == 2);
	}

	/**
	 * Waits for clip 0 at the end so each round starts from idle.
	 */
	private void winRound() {
		openMouth();
		touch(MotionEvent.ACTION_DOWN, MOUTH);
		runUntil(() -> state() == 4);
		touch(MotionEvent.ACTION_UP, MOUTH);
		runUntil(() -> clip() == 11);
		runUntil(() -> clip() == 0);
	}

	/**
	 * True if any one of the given sounds was played.
	 */
	private boolean played(int... sounds) {
		SoundPool pool = (SoundPool) get(activity, "mSoundPool");
		for (int sound : sounds) {
			if (shadowOf(pool).wasResourcePlayed(sound)) {
				return true;
			}
		}
		return false;
	}

	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	private Dialog openHelp() {
		activity.findViewById(R.id.helpButton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void startPlaysIdleClipWithSoundsMusicAndBanner() {
		launch();
		// The splash is up at launch and gone after 1000 ms, by which time the idle clip has moved
		// on.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
		assertEquals(0, clip());
		int frame = (Integer) get(animation(), "frame");
		idle(1000);
		assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
		assertNotEquals(frame, get(animation(), "frame"));
		assertEquals(R.drawable.idle_00001, firstFrame());
		assertTrue(played(R.raw.idle_1, R.raw.idle_2, R.raw.idle_3, R.raw.idle_4,
				R.raw.idle_5, R.raw.idle_6, R.raw.idle_7, R.raw.idle_8));
		assertTrue(((MediaPlayer) get(activity, "backgroundMediaPlayer")).isPlaying());
		assertTrue(((ViewGroup) activity.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void mouthOpensOnTapAndByItself() {
		launch();
		// With no touch at all, clips 0, 1 and 2 follow on their own.
		assertEquals(List.of(0, 1, 2), runUntil(() -> clip() == 2));
		// Pausing and resuming resets to clip 0; a tap outside then starts clip 1 before any time
		// passes.
		controller.pause().resume();
		assertEquals(0, clip());
		touch(MotionEvent.ACTION_DOWN, OUTSIDE);
		touch(MotionEvent.ACTION_UP, OUTSIDE);
		assertEquals(1, clip());
		assertTrue(played(R.raw.open_mouth_1, R.raw.open_mouth_2, R.raw.open_mouth_3,
				R.raw.open_mouth_4, R.raw.open_mouth_5, R.raw.open_mouth_6));
	}

	@Test
	public void pointingPromptsTwiceThenMouthClosesAndTouchOutsidePromptsAgain() {
		launch();
		touch(MotionEvent.ACTION_DOWN, OUTSIDE);
		touch(MotionEvent.ACTION_UP, OUTSIDE);
		// Clip 5 plays twice between clips 2, then 3 plays and state returns to 0.
		assertEquals(List.of(1, 2, 5, 2, 5, 2, 3, 0), runUntil(() -> state() == 0));
		openMouth();
		touch(MotionEvent.ACTION_DOWN, OUTSIDE);
		touch(MotionEvent.ACTION_UP, OUTSIDE);
		assertEquals(5, clip());
	}

	@Test
	public void fingerLiftedDuringChopWins() {
		launch();
		openMouth();
		touch(MotionEvent.ACTION_DOWN, MOUTH);
		// Pressing the mouth switches to clip 4 within the touch call.
		assertEquals(4, clip());
		runUntil(() -> state() == 4);
		touch(MotionEvent.ACTION_UP, MOUTH);
		// A lift in state 4 runs clips 7, 6 and 11 and counts one win.
		assertEquals(List.of(7, 6, 11), runUntil(() -> clip() == 11));
		assertTrue(played(R.raw.win_1, R.raw.win_2, R.raw.win_3, R.raw.win_4, R.raw.win_5, R.raw.win_6));
		assertEquals(1, animation().getWins());
	}

	@Test
	public void fingerKeptInLosesByBloodClipsOrPlainOnesWithBloodHidden() {
		launch();
		openMouth();
		touch(MotionEvent.ACTION_DOWN, MOUTH);
		// Keeping the finger down reaches clips 8 and 9, vibrates for 300 ms and loads chop
		// frames.
		assertEquals(List.of(4, 2, 7, 8, 9), runUntil(() -> clip() == 9));
		assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(R.drawable.chop_00015, firstFrame());

		// Committed before the relaunch so the new activity reads it; clip 6 then replaces 8.
		prefs("yumm").edit().putBoolean("hide_blood", true).commit();
		launch();
		openMouth();
		touch(MotionEvent.ACTION_DOWN, MOUTH);
		assertEquals(List.of(4, 2, 7, 6, 9), runUntil(() -> clip() == 9));
		assertEquals(R.drawable.you_lost_00001, firstFrame());
		assertEquals(0, animation().getWins());
	}

	@Test
	public void liftWhileWaitingLosesAndLiftWhileCountingPromptsAgain() {
		launch();
		openMouth();
		touch(MotionEvent.ACTION_DOWN, MOUTH);
		// A lift in state 3 loses through clip 9.
		runUntil(() -> state() == 3);
		touch(MotionEvent.ACTION_UP, MOUTH);
		assertEquals(List.of(3, 9, 0), runUntil(() -> state() == 0));
		assertTrue(played(R.raw.lose_1, R.raw.lose_2, R.raw.lose_3, R.raw.lose_4,
				R.raw.lose_5, R.raw.lose_6, R.raw.lose_7));

		openMouth();
		touch(MotionEvent.ACTION_DOWN, MOUTH);
		// Down and up with no time between only brings clip 5 and keeps state 2.
		touch(MotionEvent.ACTION_UP, MOUTH);
		assertEquals(5, clip());
		assertEquals(2, state());
	}

	@Test
	public void fiveTummyMovesInOneDragTickle() {
		launch();
		// Five 20 px moves along y 330 bring clip 12, then idle.
		touch(MotionEvent.ACTION_DOWN, new int[] {80, 330});
		for (int x = 100; x <= 180; x += 20) {
			touch(MotionEvent.ACTION_MOVE, new int[] {x, 330});
		}
		touch(MotionEvent.ACTION_UP, new int[] {180, 330});
		assertEquals(12, clip());
		assertTrue(played(R.raw.tickling_1, R.raw.tickling_2, R.raw.tickling_3, R.raw.tickling_4, R.raw.tickling_5));
		assertEquals(List.of(12, 0), runUntil(() -> state() == 0));

		openMouth();
		// At y 380 with the mouth open, clip 12 comes before any lift.
		touch(MotionEvent.ACTION_DOWN, new int[] {80, 380});
		for (int x = 100; x <= 180; x += 20) {
			touch(MotionEvent.ACTION_MOVE, new int[] {x, 380});
		}
		assertEquals(12, clip());
	}

	@Test
	public void scoreIsDrawnWithItsLabels() {
		launch();
		winRound();
		openMouth();
		touch(MotionEvent.ACTION_DOWN, MOUTH);
		runUntil(() -> state() == 3);
		touch(MotionEvent.ACTION_UP, MOUTH);
		runUntil(() -> clip() == 9);
		List<String> texts = new ArrayList<>();
		// A Canvas subclass records drawText calls, so the labels can be checked without reading
		// pixels.
		animation().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		assertTrue(texts.toString(), texts.contains("You win: 1"));
		assertTrue(texts.toString(), texts.contains("You lose: 1"));
	}

	@Test
	public void fifthWinAsksToTellFriendsUntilNoIsPressed() {
		launch();
		for (int i = 0; i < 4; i++) {
			winRound();
		}
		// Four wins bring no prompt; the fifth brings one with three items.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		winRound();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(alert).getItems().length);
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertTrue(prefs("yumm").getBoolean("dont_tell", false));

		// reset clears the latest alert, so the check below sees only the next five wins.
		ShadowAlertDialog.reset();
		for (int i = 0; i < 5; i++) {
			winRound();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tellFriendsItemShares() {
		launch();
		for (int i = 0; i < 5; i++) {
			winRound();
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle(10);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void helpSettingsAreSavedAndReadAtNextStart() {
		launch();
		Dialog help = openHelp();
		ToggleButton blood = help.findViewById(R.id.toggleBlood);
		// The blood toggle starts checked; dismissing saves both choices.
		assertTrue(blood.isChecked());
		blood.performClick();
		help.findViewById(R.id.radioEasy).performClick();
		help.dismiss();
		idle(10);
		assertTrue(prefs("yumm").getBoolean("hide_blood", false));
		assertTrue(prefs("yumm").getBoolean("easy_play", false));

		launch();
		help = openHelp();
		assertFalse(((ToggleButton) help.findViewById(R.id.toggleBlood)).isChecked());
		assertEquals(R.id.radioEasy, ((RadioGroup) help.findViewById(R.id.radioDifficulty)).getCheckedRadioButtonId());
	}

	@Test
	public void facebookSignsInOncePostsAndStopsTheTellPrompt() {
		launch();
		openHelp().findViewById(R.id.facebookButton).performClick();
		String token = prefs("facebook").getString("access_token", null);
		assertNotNull(token);
		assertTrue(prefs("facebook").getLong("access_expire", 0) > System.currentTimeMillis());
		assertTrue(prefs("yumm").getBoolean("dont_tell", false));

		// While the session is valid, a second click keeps the token.
		openHelp().findViewById(R.id.facebookButton).performClick();
		assertEquals(token, prefs("facebook").getString("access_token", null));

		// An expiry one second in the past makes the next click sign in anew.
		prefs("facebook").edit().putLong("access_expire", System.currentTimeMillis() - 1000).commit();
		openHelp().findViewById(R.id.facebookButton).performClick();
		assertNotEquals(token, prefs("facebook").getString("access_token", null));
	}

	@Test
	public void twitterOpensSharePageWithEncodedLinkAndMessage() {
		launch();
		openHelp().findViewById(R.id.twitterButton).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// getQueryParameter decodes, so matching values show that both were encoded into the
		// query.
		Uri uri = intent.getData();
		assertEquals("twitter.com", uri.getHost());
		assertEquals("http://www.games.example/yumm", uri.getQueryParameter("url"));
		assertEquals(activity.getString(R.string.social_msg) + " #Yumm #Android", uri.getQueryParameter("text"));
		assertTrue(prefs("yumm").getBoolean("dont_tell", false));
	}

	@Test
	public void pauseStopsEverythingAndResumeStartsAgainFromIdle() {
		launch();
		openMouth();
		MediaPlayer music = (MediaPlayer) get(activity, "backgroundMediaPlayer");
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		// Cleared so the check below sees only sounds played after the pause.
		shadowOf((SoundPool) get(activity, "mSoundPool")).clearPlayed();
		int clip = clip();
		idle(20000);
		assertEquals(clip, clip());
		assertFalse(played(R.raw.open_idle_1, R.raw.open_idle_2, R.raw.open_idle_3, R.raw.open_idle_4,
				R.raw.open_idle_5, R.raw.point_1, R.raw.point_2, R.raw.point_3, R.raw.point_4,
				R.raw.point_5, R.raw.point_6));

		// Resume restarts clip and state from 0 and plays music again.
		controller.resume();
		assertEquals(0, clip());
		assertEquals(0, state());
		assertTrue(((MediaPlayer) get(activity, "backgroundMediaPlayer")).isPlaying());

		int[] destroyed = {0};
		// One proxy handler answers every lifecycle callback and counts only onActivityDestroyed.
		activity.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
				(proxy, method, args) -> destroyed[0] += method.getName().equals("onActivityDestroyed") ? 1 : 0));
		// Full teardown removes the banner and releases the SoundPool.
		controller.pause().stop().destroy();
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad)).getChildCount());
		assertEquals(1, destroyed[0]);
		assertEquals(0, get(get(activity, "mSoundPool"), "mState")); // released
	}
}
