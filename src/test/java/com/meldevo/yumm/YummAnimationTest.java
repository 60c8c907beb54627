/*
 * Runs the player on Robolectric's main looper with a 10 ms delay, so each idle call maps to a
 * known count of ticks; private state is read through reflection.
 */
package com.meldevo.yumm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldevo.yumm.halloween.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The frame player's own rules: loops, -1, start() dropping the old timer, stop(), a 0 frame. */
@RunWith(RobolectricTestRunner.class)
public class YummAnimationTest {

	private YummAnimation animation;
	private int finished;

	@Before
	public void setUp() {
		animation = new YummAnimation(RuntimeEnvironment.getApplication(), R.string.you_win, R.string.you_lose);
		animation.setListener(() -> finished++);
		// The 0 in the middle gives frame 1 no bitmap.
		animation.setResourceList(new int[] {R.drawable.idle_00001, 0, R.drawable.idle_00002});
		animation.setDelayPerFrame(10);
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Object field(String name) throws Exception {
		Field f = YummAnimation.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(animation);
	}

	@Test
	public void playsEveryLoopThenStaysOnLastFrameAndFinishesOnce() throws Exception {
		animation.setLoops(2);
		animation.start();
		// After 10 ms, frame 1 (the 0 id) is showing.
		idle(10);
		assertNull("a 0 frame shows nothing", field("bitmap"));
		// By 50 ms the second loop is on frame 2; the tick at 60 ms ends it, and nothing is
		// reposted, so the extra 1000 ms changes nothing.
		idle(40);
		assertEquals(0, finished);
		idle(10);
		assertEquals(1, finished);
		assertEquals(2, field("frame"));
		assertNotNull(field("bitmap"));
		idle(1000);
		assertEquals(1, finished);
	}

	@Test
	public void minusOneLoopsForever() {
		animation.setLoops(-1);
		animation.start();
		idle(10000);
		assertEquals(0, finished);
	}

	@Test
	public void startDropsTheOldTimerAndStopCallsNothing() {
		animation.setLoops(1);
		animation.start();
		idle(20);
		// Restarting at 20 ms moves the finish to 50 ms; a timer still queued from the first start
		// would keep stepping frames too.
		animation.start();
		idle(25);
		assertEquals(0, finished);
		idle(5);
		assertEquals(1, finished);

		animation.start();
		animation.stop();
		idle(1000);
		assertEquals(1, finished);
	}
}
