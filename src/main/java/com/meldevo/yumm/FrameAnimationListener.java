package com.meldevo.yumm;

/**
 * Told by YummAnimation when a clip has played its last frame of its last loop.
 */
public interface FrameAnimationListener {
	/**
	 * Called at most once per start(), and never while loops is negative.
	 */
	void finishedAnimation();
}
