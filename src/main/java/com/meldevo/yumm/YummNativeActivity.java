/*
 * Runs a touch game in which an animated character opens its mouth, counts while the player's
 * finger rests inside, then snaps shut. Lifting the finger during the snap wins; lifting it too
 * early, or keeping it in, loses. Two integers drive play: each do/did method sets mCurrentState
 * and mCurrentAnimation, loads a frame list into mAnimation and plays a matching sound.
 * finishedAnimation, called back by mAnimation, picks the next step from mCurrentAnimation, while
 * the touch handlers pick from mCurrentState. Game timers and sound chaining share one Handler,
 * told apart by token, and settings and a sharing opt-out persist in SharedPreferences.
 */
package com.meldevo.yumm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldevo.yumm.halloween.R;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Implements FrameAnimationListener so that mAnimation, given this activity through setListener,
 * can report each finished frame list to finishedAnimation.
 */
public class YummNativeActivity extends Activity implements FrameAnimationListener {

	private static final String TAG = "Yumm";
	/**
	 * Size of the source frames in pixels; onCreate scales them to the screen width, and
	 * onTouchEvent divides by these sizes to turn touches into percentages of the image.
	 */
	private static final int IMAGE_WIDTH = 320;
	private static final int IMAGE_HEIGHT = 480;
	/**
	 * Message code sent to splashHandler one second after Starter runs, to hide the splash image.
	 */
	private static final int STOPSPLASH = 0;
	private YummAnimation mAnimation;
	private int width;
	private int height;
	/**
	 * Counts position-changing finger moves over the tummy since the last press; touchBegan resets
	 * it.
	 */
	private int scratchCount;
	private boolean hideBlood;
	private boolean easyPlay;
	/**
	 * Round result: cleared when a press lands in the open mouth, set when the finger is lifted
	 * during the chop (state 4), and read by didChop and again by showFinalAnimation.
	 */
	private boolean win;
	/**
	 * True while the current touch began inside the mouth; a release in an otherwise unhandled
	 * state then clears win.
	 */
	private boolean mFingerIn;

	private static final int TELL_FRIENDS_AFTER_WINS = 5;
	/**
	 * The tickle starts only on the fifth counted move, because touchMoved requires the count to
	 * exceed this value.
	 */
	private static final int SCRATCHES_TO_TICKLE = 4;
	
	/**
	 * Game phase read by the touch handlers: 0 idle, 1 opening, 2 mouth open, 7 counting, 3
	 * waiting for the chop, 4 chopping, 5 result pending, 6 closing after too many points, 8
	 * tickling, 9 finishing the laugh.
	 */
	private int mCurrentState;
	/**
	 * Which frame list is playing, read by finishedAnimation and didFinishSound to choose the next
	 * step; it can differ from mCurrentState, as during counting (animation 4, state 7).
	 */
	private int mCurrentAnimation;
	
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	final String PREFS_NAME = "facebook";
	final String YUMM_PREFS_NAME = "yumm";
	final String PREF_DONT_TELL = "dont_tell";
	final String PREF_HIDE_BLOOD = "hide_blood";
	final String PREF_EASY_PLAY = "easy_play";
	    
	private int[] idleAnimation;
	private int[] openMouthAnimation;
	private int[] openIdleAnimation;
	private int[] countingAnimation;
	private int[] shutMouthAnimation;
	private int[] closeMouthAnimation;
	private int[] pointMouthAnimation;
	private int[] chopAnimation;
	private int[] chopAndLoseAnimation;
	private int[] youLoseAnimation;
	private int[] youLoseWithBloodAnimation;
	private int[] youWinAnimation;
	private int[] tickleAnimation;
	/**
	 * Estimated length in ms of each loaded sound, indexed like mSoundPoolMap; initSounds fills
	 * only the first 58 slots.
	 */
	private int[] soundDurations = new int[100];
	
	private SoundPool mSoundPool;
	/**
	 * Maps the fixed sound index (a position in initSounds' list, 0 to 57) to the SoundPool sample
	 * id.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;

	
	/**
	 * Counts doPointMouth calls since the last idle; the third call closes the mouth and returns
	 * to idle instead of pointing again.
	 */
	private int mPointed = 0;
	
	/**
	 * Hit areas in percent of the unscaled image, in the same units as the relX and relY computed
	 * in onTouchEvent; Rect.contains excludes the right and bottom edges.
	 */
	private Rect mouthRect = new Rect(31, 31, 78, 66);
	/**
	 * tummyOpenRect is tested while the mouth is open (state 2), and tummyCloseRect while idle
	 * (state 0).
	 */
	private Rect tummyOpenRect = new Rect(17,  71, 77, 85);
	private Rect tummyCloseRect = new Rect(17,  58, 77, 82);
	
	/**
	 * Shared by game timers, posted with the activity as token, and by sound-end callbacks, posted
	 * with mSoundPool as token.
	 */
	private Handler mHandler = new Handler();
	private boolean loaded = false;
	private boolean paused = false;
	/**
	 * Last touch position in percent units, so touchMoved can ignore events that report no change.
	 */
	private Point lastMove = new Point(0,0);
	
	/**
	 * Stream id of the sound now playing, or -1 when none, so stopSounds can cut it before the
	 * next sound starts.
	 */
	private int prevSound = -1;
	
	private ImageView splash;
	/**
	 * Created on start or resume and released on pause; null means no music is playing.
	 */
	private MediaPlayer backgroundMediaPlayer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!loaded){
			loaded = true;
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		    					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    // Settings load before anything plays, so doShutMouth and didChop see the stored
		    // difficulty and blood choice.
		    loadSettings();

		    setContentView(R.layout.main);

		    // Frame lists and sounds must exist before onResume and Starter call doIdle, which
		    // reads idleAnimation and plays an idle sound.
		    loadAnimations();
			initSounds();
			
	        findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	showInfo();
	            }
	        });
	        
	        ImageView image = (ImageView) findViewById(R.id.animation);
			mAnimation = new YummAnimation(this,  
			                               R.string.you_win,
			                               R.string.you_lose);
			mAnimation.setContext(this);
			mAnimation.setListener(this);
			// The bitmap size is the unscaled frame size; the scale and vertical shift computed
			// below map it onto the screen.
			mAnimation.setBitmapSize(IMAGE_WIDTH, IMAGE_HEIGHT);
	
			
	        Display display = getWindowManager().getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
			image.setImageDrawable(mAnimation);
			// Posting defers the first start until the image view has been laid out; Starter also
			// hides the splash and starts the music.
			image.post(new Starter());
			
			splash = (ImageView)findViewById(R.id.splashscreen);
	
			// Frames are scaled to fill the screen width: a 480-pixel-wide screen gives coef 1.5
			// and a scaled height of 720, so a 480x800 screen leaves deltaY = 800 - 720 = 80.
			float coef = width / ((float)IMAGE_WIDTH);
			int scaledHeight = (int)(IMAGE_HEIGHT * coef);
			int deltaY = height - scaledHeight;
			// If the scaled image is taller than the screen, deltaY is negative and the top is cut
			// off. This adds back up to 45 image pixels so no more than 45 are lost from the top.
			// Example: 480x640 gives scaledHeight 720, deltaY -80, visibleHeight 426, overflow 54 >
			// 45, so deltaY = -80 + 67 = -13.
			if(scaledHeight > height){
				int visibleHeight = (int)(height/coef);
				if(IMAGE_HEIGHT - visibleHeight > 45){
					deltaY += (int)(45*coef);
				}else{
					deltaY += (int)((IMAGE_HEIGHT-visibleHeight)*coef);
				}
				
			}
			mAnimation.setScaleCoef(coef);
			mAnimation.setDeltaY(deltaY);
			
			
			// If banner creation throws, the failure is logged and adView stays null, which the
			// lifecycle methods check before using it.
			try {  
				adView = Ads.createAdBanner(this, R.id.ad, AD_UNIT_ID);
	        } catch (Throwable t) {
	        	Log.e(TAG, "Failed to create a banner: " + t.toString());
	        }
		}
	}
    
	@Override  
	protected void onPause() {  
	    super.onPause();
	    // paused makes playSound, didFinishSound and finishedAnimation return early, so no step
	    // fires while the activity is hidden.
	    paused = true;
	    stopBackgroundMusic();
	    mAnimation.stop();
		// Cancelling timers and sounds here keeps a pending doOpenMouth, doShutMouth or
		// sound-chain callback from running in the background.
		clearTimers();
		stopSounds();
		if(adView != null){
	        adView.pause();
	    }
	}  
	
	@Override  
	protected void onDestroy() {  
		super.onDestroy();
		if(adView != null){
	    	adView.destroy();
	    }
		// Releases all loaded samples; the pool is not rebuilt, since initSounds runs only from
		// onCreate.
		mSoundPool.release();
	}  
	
	@Override  
	protected void onResume() {  
	    super.onResume();
	    paused = false;
	    // Each resume restarts from idle, dropping any round that was in progress when the
	    // activity paused.
	    doIdle();
	    playBackgroundMusic();
		if(adView != null){
	        adView.resume();
	    }
	}  
	
	private void loadSettings(){
		SharedPreferences settings = getSharedPreferences(YUMM_PREFS_NAME, MODE_PRIVATE);
		hideBlood = settings.getBoolean(PREF_HIDE_BLOOD, false); //default value show blood
		easyPlay = settings.getBoolean(PREF_EASY_PLAY, false); //default value hard play
	}
	
	/**
	 * Called when the help dialog is dismissed; commit writes the values before returning.
	 */
	private void saveSettings(){
		SharedPreferences settings = getSharedPreferences(YUMM_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_HIDE_BLOOD, hideBlood);
		editor.putBoolean(PREF_EASY_PLAY, easyPlay);
		editor.commit();
	}
	
	private void loadAnimations(){
		// Frame names are zero-padded to five digits, so idle_%05d with 1 to 35 looks up
		// idle_00001 through idle_00035.
		idleAnimation = generateAnimation("idle_%05d", 1, 35);
		openMouthAnimation = generateAnimation("open_mouth_%05d", 1, 15);
		openIdleAnimation = generateAnimation("open_idle_%05d", 1, 14);
		closeMouthAnimation = generateAnimation("close_mouth_%05d", 2, 12);
		countingAnimation = generateAnimation("counting_%05d", 1, 36);
		pointMouthAnimation = generateAnimation("point_into_mouth_%05d", 1, 32);
		shutMouthAnimation = generateAnimation("shut_mouth_%05d", 7, 20); // 7 goes back to mouth open
		// The chop uses the first six shut_mouth frames; after a win or with blood hidden, didChop
		// continues with shutMouthAnimation from frame 7.
		chopAnimation = generateAnimation("shut_mouth_%05d", 1, 6);
		chopAndLoseAnimation = generateAnimation("chop_%05d", 7, 14); //there are two parts in whole blood animation
		youLoseAnimation = generateAnimation("you_lost_%05d", 1, 63);
		// Concatenates chop frames 15 to 39 (25 frames) with you_lost frames 25 to 63 (39 frames)
		// into one 64-frame list.
		youLoseWithBloodAnimation = generateAnimation(generateAnimation("chop_%05d", 15, 39), "you_lost_%05d", 25, 63);
		youWinAnimation = generateAnimation("you_win_%05d", 1, 65);
		tickleAnimation = generateAnimation("tickling_%05d", 1, 62);
	}
	
	/**
	 * Reads the raw resource's byte count through available(); any failure yields 0, which makes
	 * that sound's duration 0, so its end callback fires 50 ms after it starts.
	 */
	private int getResourceSize(int res){
		InputStream is = null;
		int size = 0;
		try{
			is = getResources().openRawResource(res);
			size = is.available();
			is.close();
			is = null;
		} catch (Exception ex){
		} finally {
			if(is != null){
				try{
					is.close();
					is = null;
				} catch (IOException exc){}
			}
		}
		return size;
	}
	
	private void initSounds(){
		// Up to four streams can play at once, all on the music stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // Set the volume control stream type so that we can control 
        // the volume of all of our sounds at once using the volume control rocker
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        mSoundPoolMap = new HashMap<Integer, Integer>();

        // The order of this list fixes each sound's index, and the play helpers below select by
        // range: idle 0-7, open mouth 8-13, open idle 14-18, point 19-24, count 25-28, shut 29-32,
        // close 33-39, win 40-45, lose 46-52, tickling 53-57.
        int[] soundsToPlay = new int[] {
        		R.raw.idle_1, R.raw.idle_2, R.raw.idle_3, R.raw.idle_4,
        		R.raw.idle_5, R.raw.idle_6, R.raw.idle_7, R.raw.idle_8,
        		R.raw.open_mouth_1, R.raw.open_mouth_2, R.raw.open_mouth_3,
        		R.raw.open_mouth_4, R.raw.open_mouth_5, R.raw.open_mouth_6,
        		R.raw.open_idle_1, R.raw.open_idle_2, R.raw.open_idle_3, 
        		R.raw.open_idle_4, R.raw.open_idle_5,
        		R.raw.point_1, R.raw.point_2, R.raw.point_3, R.raw.point_4, R.raw.point_5, R.raw.point_6,
        		R.raw.count_1, R.raw.count_2, R.raw.count_3, R.raw.count_4,
        		R.raw.shut_1, R.raw.shut_2, R.raw.shut_3, R.raw.shut_4,
        		R.raw.close_1, R.raw.close_2, R.raw.close_3, R.raw.close_4, R.raw.close_5, R.raw.close_6,
        		R.raw.close_7,
        		R.raw.win_1, R.raw.win_2, R.raw.win_3, R.raw.win_4, R.raw.win_5, R.raw.win_6,
        		R.raw.lose_1, R.raw.lose_2, R.raw.lose_3, R.raw.lose_4, R.raw.lose_5, 
        		R.raw.lose_6, R.raw.lose_7,
        		R.raw.tickling_1, R.raw.tickling_2, R.raw.tickling_3, R.raw.tickling_4, R.raw.tickling_5

			};
		
        for(int i = 0; i < soundsToPlay.length; i++) {
            mSoundPoolMap.put(i, mSoundPool.load(this, soundsToPlay[i], 1)); 
            // rough duration in ms, estimated from the raw file size
            soundDurations[i] = (getResourceSize(soundsToPlay[i]) * 1000) / 49100;
        }
				
		
	}
	
	private void stopSounds(){
		if(prevSound != -1){
			mSoundPool.stop(prevSound);
			prevSound = -1;
		}
		// Removes only sound-end callbacks, which are posted with mSoundPool as token, and leaves
		// game timers in place.
		mHandler.removeCallbacksAndMessages(mSoundPool);
	}
	
    public void playBackgroundMusic() { 
        // The null check keeps onResume and Starter, which both call this method, from starting
        // two players.
        if(backgroundMediaPlayer == null){
            backgroundMediaPlayer = MediaPlayer.create(this, R.raw.internoise_loop); 
            backgroundMediaPlayer.start(); 
        }
    }  
      
    public void stopBackgroundMusic() {
        if(backgroundMediaPlayer != null){
	    	backgroundMediaPlayer.stop(); 
	    	backgroundMediaPlayer.release();
	    	backgroundMediaPlayer = null;
        }
    }  
  
	public void playSound(int sound) {   
		playSound(sound, false);
	}
	
	/**
	 * Stops the previous sound and its pending callback first, so only one sound and at most one
	 * callback chain exist; while paused, nothing new starts.
	 */
	public void playSound(int sound, boolean withCallback) {   
		stopSounds();
		if(paused){
			return;
		}
		
		float volume = getVolume();
		// sound must be a key of mSoundPoolMap, 0 to 57; the same value indexes soundDurations
		// below.
		int streamId = mSoundPool.play(mSoundPoolMap.get(sound), volume, volume, 1, 0, 1f);
		prevSound = streamId;
		// SoundPool.play returns 0 when the stream could not start, for instance if the sample has
		// not finished loading.
		if(streamId == 0){
			System.err.println("Sound not ready");
		}
		if(withCallback){
			// The callback is timed to the estimated length plus 50 ms and tagged with mSoundPool,
			// so stopSounds cancels it and clearTimers does not.
			mHandler.postAtTime(mDidFinishSound, mSoundPool, SystemClock.uptimeMillis()+soundDurations[sound]+50);
		}
	}

	/**
	 * Scales sample volume to the music stream setting: level 7 of 15, for example, plays at about
	 * 0.47.
	 */
	private float getVolume(){
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = streamVolumeCurrent / streamVolumeMax;
        return volume;
	}
	
	private void playIdle(){
		// The callback lets didFinishSound chain another random idle sound for as long as the idle
		// animation lasts.
		playSound(0+(int)(Math.random()*8), true); //max id = 7
	}

	private void playOpenMouth(){
		playSound(8+(int)(Math.random()*6)); //8-13
	}

	private void playFinishLaughing1(){
		// Always index 4, one of the idle sounds.
		playSound(4);
	}

	private void playOpenIdle(){
		playSound(14+(int)(Math.random()*5), true); //14-18
	}

	private void playCloseMouth(){
		playSound(33+(int)(Math.random()*7)); //33-39
	}

	private void playPoint(){
		playSound(19+(int)(Math.random()*6)); //19-24
	}

	private void playShut(){
		playSound(29+(int)(Math.random()*4)); //29-32
	}

	private void playWin(){
		playSound(40+(int)(Math.random()*6)); //40-45
	}

	private void playLose(){
		playSound(46+(int)(Math.random()*7)); //46-52
	}

	private void playCount(){
		playSound(25+(int)(Math.random()*4)); //25-28
	}

	private void playLaughing(){
		playSound(53+(int)(Math.random()*5)); //53-57
	}

	
	private Runnable mDidFinishSound = new Runnable(){
	  	public void run(){
	  		didFinishSound();
	  	}
	};
	
	/**
	 * Continues the sound loop only for the idle (0) and open-idle (2) animations; during any
	 * other animation the chain ends.
	 */
	private void didFinishSound(){
		if(paused){
			return;
		}
		switch(mCurrentAnimation){
			case 0:
				playIdle();
				break;
				
			case 2:
				playOpenIdle();
				break;
		}
	}
	
	private void clearTimers(){
		// Cancels only runnables posted with the activity as token, namely mDoOpenMouth and
		// mDoShutMouth; sound callbacks survive.
		mHandler.removeCallbacksAndMessages(this);
	}
	
	private Runnable mDoOpenMouth = new Runnable(){
	  	public void run(){
			doOpenMouth();
	  	}
	};
	
	private Runnable mDoShutMouth = new Runnable(){
	  	public void run(){
			doShutMouth();
	  	}
	};

	/**
	 * Resets the round: state and animation 0, point count and finger flag cleared, idle frames
	 * started with loop count -1, and doOpenMouth scheduled.
	 */
	private void doIdle(){
		clearTimers();
		mCurrentAnimation = mCurrentState = 0;

		playIdle();
		
		mAnimation.setResourceList(idleAnimation);
    	mAnimation.setDelayPerFrame(42);
    	mAnimation.setLoops(-1);
	    mAnimation.start();
	    mPointed = 0;
	    mFingerIn = false;
	    // 2000 + random * 6000 gives a delay from 2000 ms up to just under 8000 ms.
	    mHandler.postAtTime(mDoOpenMouth, this, SystemClock.uptimeMillis()+(int)(2000+Math.random()*6000));
	}
	
	/**
	 * Plays the idle frames once after tickling; state 9 tells finishedAnimation case 0 to return
	 * to doIdle, while at doIdle's state 0 that case does nothing.
	 */
	private void doFinishLaughing(){
		clearTimers();
		mCurrentAnimation = 0;
		mCurrentState = 9;

		playFinishLaughing1();
		
		mAnimation.setResourceList(idleAnimation);
    	mAnimation.setDelayPerFrame(42);
    	mAnimation.setLoops(1);
	    mAnimation.start();
	}
	
	private void doOpenMouth(){
		// The guard keeps a tap during idle and the scheduled timer from restarting an opening
		// that is already running.
		if(mCurrentAnimation != 1){
			mCurrentAnimation = mCurrentState = 1;
			mAnimation.setResourceList(openMouthAnimation);
			mAnimation.setDelayPerFrame(42);
	    	mAnimation.setLoops(1);
		    mAnimation.start();

		    playOpenMouth();
		}
	}
	
	private void didOpenMouth(){
		clearTimers();
		mCurrentAnimation = mCurrentState = 2;
		mAnimation.setResourceList(openIdleAnimation);
		mAnimation.setDelayPerFrame(42);
    	// Open-idle plays 2 to 5 loops before finishedAnimation calls doPointMouth, which gives
    	// the player that long to touch the mouth.
    	mAnimation.setLoops((int)(2+Math.random()*4));
	    mAnimation.start();
	    
	    playOpenIdle();
	}
	
	private void doPointMouth(){
		mPointed++;
		// Once mPointed reaches 3, the mouth closes under state 6, which finishedAnimation sends
		// back to doIdle; otherwise the point animation ends in didOpenMouth, which reopens the
		// wait.
		if(mPointed > 2){
			//lose
			mCurrentAnimation = 3;
			mCurrentState = 6;
			mAnimation.setResourceList(closeMouthAnimation);
	    	mAnimation.setDelayPerFrame(42);
	    	mAnimation.setLoops(1);
		    mAnimation.start();
		    
		    playCloseMouth();
		}else{
			mCurrentAnimation = 5;
			mAnimation.setResourceList(pointMouthAnimation);
			mAnimation.setDelayPerFrame(42);
	    	mAnimation.setLoops(1);
		    mAnimation.start();
		    
		    playPoint();
		}
	}
	
	/**
	 * Runs after counting: keeps the mouth open with looping frames and schedules doShutMouth 100
	 * ms to about 7.1 s later, during which lifting the finger loses through
	 * didRemoveFingerEarlier.
	 */
	private void didFinishCounting(){
		clearTimers();
		mCurrentState = 3;
		int waitingTime = (int)(100+Math.random()*7000);
		mCurrentAnimation = 2;
		mAnimation.setResourceList(openIdleAnimation);
		mAnimation.setDelayPerFrame(42);
    	mAnimation.setLoops(-1);
	    mAnimation.start();
	    
	    playOpenIdle();
		mHandler.postAtTime(mDoShutMouth, this, SystemClock.uptimeMillis()+waitingTime);
	}
	
	private void doShutMouth(){
		if(mCurrentAnimation != 7){
			mCurrentState = 4;
			mCurrentAnimation = 7;
			mAnimation.setResourceList(chopAnimation);
			// Random frame delays vary the chop speed: easy gives 1000/(10..26), about 38 to 100
			// ms per frame, and hard gives 1000/(12..30), about 33 to 83 ms.
			if(easyPlay){
				mAnimation.setDelayPerFrame((int)(1000/(10+Math.random()*16))); //max 25 fps
			} else {
				mAnimation.setDelayPerFrame((int)(1000/(12+Math.random()*18))); //max 30 fps
			}
	    	mAnimation.setLoops(1);
		    mAnimation.start();
		    
		    playShut();
		}
	}
	
	
	/**
	 * Chooses how the chop ends: a win or hidden blood continues with the shut-mouth frames
	 * (animation 6), and a loss with blood plays chopAndLose (8); every loss vibrates for 300 ms.
	 * Both paths reach showFinalAnimation through finishedAnimation.
	 */
	private void didChop(){
		mCurrentState = 5;
		if(win){
			mCurrentAnimation = 6;
			mAnimation.setResourceList(shutMouthAnimation);
			mAnimation.setDelayPerFrame(42);
	    	mAnimation.setLoops(1);
		    mAnimation.start();
		}else{
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(300);
			if(hideBlood){
				mCurrentAnimation = 6;
				mAnimation.setResourceList(shutMouthAnimation);
				mAnimation.setDelayPerFrame(42);
		    	mAnimation.setLoops(1);
			    mAnimation.start();
			}else{
				mCurrentAnimation = 8;
				mAnimation.setResourceList(chopAndLoseAnimation);
				mAnimation.setDelayPerFrame(42);
		    	mAnimation.setLoops(1);
			    mAnimation.start();
			}
		}
	}
	
	private void didWin(){
		mCurrentAnimation = 11;
		mAnimation.setResourceList(youWinAnimation);
		mAnimation.setDelayPerFrame(42);
    	mAnimation.setLoops(1);
	    mAnimation.start();
	    playWin();
	    // Win and loss counters live in mAnimation; getWins decides the share prompt in
	    // finishedAnimation.
	    mAnimation.increaseWins();
	    updateLabels();
	}
	
	private void didLose(boolean blood){
		mCurrentAnimation = 9;
		// blood selects the 64-frame list that begins with the rest of the chop.
		if(blood){
			mAnimation.setResourceList(youLoseWithBloodAnimation);
		}else{
			mAnimation.setResourceList(youLoseAnimation);
		}
		mAnimation.setDelayPerFrame(42);
    	mAnimation.setLoops(1);
	    mAnimation.start();
	    playLose();
	    mAnimation.increaseLoses();
	}
	
	private void showFinalAnimation(boolean blood){
		// win is read again here, so a release handled by touchEnded's default branch between the
		// chop and this call changes the outcome.
		if(win){
			didWin();
		}else{
			didLose(blood);
		}
	}
	
	private void updateLabels(){
	}
	
	/**
	 * A press landed in the open mouth: stops the current frames and starts the counting sequence,
	 * which ends in didFinishCounting.
	 */
	private void didPutFingerInMouth(){
		clearTimers();
		mCurrentState = 7;
		mCurrentAnimation = 4;
		mAnimation.stop();
		mAnimation.setResourceList(countingAnimation);
		mAnimation.setDelayPerFrame(42);
    	mAnimation.setLoops(1);
    	mAnimation.start();
    	
	    playCount();
	}
	
	/**
	 * A press outside the mouth counts as one more point toward closing the mouth.
	 */
	private void didPutFingerAtWrongPlace(){
		clearTimers();
		doPointMouth();
	}
	
	/**
	 * Lifting the finger while waiting for the chop closes the mouth under state 5, so
	 * finishedAnimation case 3 ends the round with didLose(false).
	 */
	private void didRemoveFingerEarlier(){
		clearTimers();
		mCurrentState = 5;
		mCurrentAnimation = 3;
		mAnimation.stop();
		mAnimation.setResourceList(closeMouthAnimation);
		mAnimation.setDelayPerFrame(42);
    	mAnimation.setLoops(1);
    	mAnimation.start();
    	
	    playCloseMouth();
	}
	
	/**
	 * State 8 stops further scratch counting, and the tickle ends through doFinishLaughing.
	 */
	private void didScratchTummy(){
		clearTimers();
		mCurrentState = 8;
		mCurrentAnimation = 12;
		mAnimation.stop();
		mAnimation.setResourceList(tickleAnimation);
		mAnimation.setDelayPerFrame(42);
    	mAnimation.setLoops(1);
    	mAnimation.start();

	    playLaughing();
	}
	
	/**
	 * Called by mAnimation when a frame list completes; each case names the step that follows that
	 * animation, and nothing runs while paused.
	 */
	public void finishedAnimation() {
		if(paused){
			return;
		}
		switch(mCurrentAnimation){
			case 0:
				if(mCurrentState == 9){
					doIdle();
				}
				break;
				
			case 1:
				didOpenMouth();
				break;
				
			case 2:
				doPointMouth();
				break;
				
			case 3:
				if(mCurrentState == 6){
					doIdle();
				}else{
					didLose(false);
				}
				break;
				
			case 4:
				didFinishCounting();
				break;
				
			case 5:
				didOpenMouth();
				break;
				
			case 6:
			case 8:
				showFinalAnimation(mCurrentAnimation == 8);
				break;
				
			case 7:
				didChop();
				break;
				
			case 9:
			case 10:
				doIdle();
				break;
				
			case 11:
				doIdle();
				//show popup
				if(mAnimation.getWins()%TELL_FRIENDS_AFTER_WINS == 0 && !isToldToFriends()){
					final CharSequence[] items = {
							getString(R.string.post_on_facebook), 
							getString(R.string.post_on_twitter), 
							getString(R.string.remind_later)};
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle(getString(R.string.tell_friends))
	                       .setCancelable(false)
	                       .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int which) {
				                   dialog.cancel();
				                   switch(which){
				                   	case 0:
				                   		shareOnFacebook();
				                   		break;
				                   	case 1:
				                   		shareOnTwitter();
				                   		break;
				                   }
				               }
	                       })
	                       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                                dontTellFriends(); //so do not bother user any more
	                                dialog.cancel();
	                           }
	                       });
	                AlertDialog alert = builder.create();
	                alert.show();
				}
				break;
				
			case 12:
				doFinishLaughing();
				break;
		}
	}
	
	/**
	 * Resets scratch tracking on every press; only in state 2 does a press start or spoil a round,
	 * and it clears win first.
	 */
	private void touchBegan(int relX, int relY){
		scratchCount = 0;
		lastMove.x = relX;
	    lastMove.y = relY;

		switch(mCurrentState){
			case 2:
				win = false;
				if(mouthRect.contains(relX, relY)){
					didPutFingerInMouth();
					mFingerIn = true;
	    		}else{
	    			didPutFingerAtWrongPlace();
	    			mFingerIn = false;
	    		}
	    		break;
		}
	}

	private void touchMoved(int relX, int relY){
		// Only moves that change position count, and only over the tummy area that matches the
		// mouth state, so a finger held still does not tickle.
		if(lastMove.x == relX && lastMove.y == relY){
			return;
		}
		lastMove.x = relX;
		lastMove.y = relY;
	    if((mCurrentState == 0 && tummyCloseRect.contains(relX, relY))||
			  (mCurrentState == 2 && tummyOpenRect.contains(relX, relY))){
			 scratchCount++;
			 if( scratchCount > SCRATCHES_TO_TICKLE){
				didScratchTummy();
			 }
		}
	}
	
	/**
	 * On release: in idle the mouth opens at once, while waiting for the chop the round is lost,
	 * and during the chop it is won; during counting the round aborts into a point with mPointed
	 * restarted at 1.
	 */
	private void touchEnded(int relX, int relY){
		switch(mCurrentState){
			case 0:
				doOpenMouth();
				break;
		
			case 3:
				didRemoveFingerEarlier();
				break;
		
			case 4:
				win = true;
				break;
			case 7:
				mPointed = 0;
				mCurrentState = 2;
				doPointMouth();
				mFingerIn = false;
				break;
		
			default:
				// Any other state: if the touch began inside the mouth, the round can no longer be
				// won.
				if(mFingerIn){
					win = false;
				}
				break;
		}
	}

	@Override 	
	public boolean onTouchEvent(MotionEvent event) { 
		boolean handled = false;
		// Converts screen pixels to percent of the unscaled image: on a 480-wide screen (coef
		// 1.5), x = 240 gives 240 * 100 / 1.5 / 320 = 50.
		int relX = (int)((((int)event.getX())*100/mAnimation.getScaleCoef())/IMAGE_WIDTH);
		// The vertical offset is removed before scaling, so relY lines up with the shifted image.
		int relY = (int)((((int)(event.getY() - mAnimation.getDeltaY()))*100/mAnimation.getScaleCoef())/IMAGE_HEIGHT);
	    switch(event.getAction()){ 
	   		case MotionEvent.ACTION_DOWN:
	   		// mAnimation receives raw pixel coordinates, unlike the percent values passed to
	   		// touchBegan.
	   		mAnimation.touchDown((int)event.getX(),(int)event.getY());
	   		touchBegan(relX, relY);
	   		handled = true;
	    	break;
	    
	   		case MotionEvent.ACTION_UP:
	   		touchEnded(relX, relY);
	   		handled = true;
	    	break; 
	    	
	   		case MotionEvent.ACTION_MOVE:
	   		touchMoved(relX, relY);
	   		handled = true;
	   		break;
	    } 
	    // Only down, up and move are handled here; other actions go to the default handler.
	    if(!handled){
	    	handled = super.onTouchEvent(event);
	    }
		return handled;
	}
	
	private int[] generateAnimation(String frameName, int from, int to){
		return generateAnimation(null, frameName, from, to);
	}
	
	/**
	 * Appends frames from..to to a copy of anim, or to a new array when anim is null. A name
	 * missing from the drawables gets id 0 and a log line, so the list keeps its length; to equal
	 * to from - 1 adds no frames.
	 */
	private int[] generateAnimation(int[] anim, String frameName, int from, int to){
		int i, j;
		if(anim == null){
			i = 0;
		} else {
			i = anim.length;
		}
		int[] output = new int[to-from+1+i];
		if(anim != null){
			System.arraycopy(anim, 0, output, 0, anim.length);
		}
		for(j = from; j <= to; i++, j++){
			String frame = String.format(frameName, j);
			output[i] = getResources().getIdentifier(frame, "drawable", getPackageName());
			if(output[i] == 0){
				System.err.println("Resource not found: "+frame);
			}
		}
		return output;
	}

	/**
	 * Returns true once the player has declined or shared; the default false keeps the prompt
	 * active.
	 */
	public boolean isToldToFriends(){
		SharedPreferences settings = getSharedPreferences(YUMM_PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean(PREF_DONT_TELL, false); //default value tell
	}
	
	public void dontTellFriends(){
		SharedPreferences settings = getSharedPreferences(YUMM_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_DONT_TELL, true);
		editor.commit();
	}
	
	/**
	 * Builds the help dialog. Toggle and radio changes update hideBlood and easyPlay at once, but
	 * saveSettings persists them only when the dialog is dismissed.
	 */
	public void showInfo(){
		Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(R.string.how_to_play);
        dialog.setContentView(R.layout.help);
        dialog.setCancelable(true);
        ToggleButton buttonBlood = (ToggleButton)dialog.findViewById(R.id.toggleBlood);
        // The toggle shows blood when checked, so its state is the inverse of hideBlood.
        buttonBlood.setChecked(!hideBlood);
        buttonBlood.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	hideBlood = !isChecked;
            }
		});
        RadioGroup radioDifficulty = (RadioGroup)dialog.findViewById(R.id.radioDifficulty);
        radioDifficulty.check(easyPlay ? R.id.radioEasy : R.id.radioHard);
        radioDifficulty.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	easyPlay = checkedId == R.id.radioEasy;
            }
		});
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				saveSettings();
			}
        	
        });
        ImageButton facebookButton = (ImageButton)dialog.findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		shareOnFacebook();
        	}
        });
        ImageButton twitterButton = (ImageButton)dialog.findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		shareOnTwitter();
        	}
        });
        dialog.show();
	}
	
	
	/**
	 * Runs once the image view is laid out: starts idle, hides the splash after one second and
	 * starts the music.
	 */
	class Starter implements Runnable{
		public void run(){
			doIdle();
			mAnimation.start();
			Message msg = new Message();
			msg.what=STOPSPLASH;
			splashHandler.sendMessageDelayed(msg,1000);
			playBackgroundMusic();
		}
	}
	
	private Handler splashHandler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case STOPSPLASH:
				splash.setVisibility(View.GONE);
			}
			super.handleMessage(msg);
		}
	}; 
	
	/**
	 * Keeps the Facebook token and expiry in a separate preferences file, so restoreSession can
	 * skip authorization later.
	 */
	void storeSession(Facebook facebook) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("access_token", facebook.getAccessToken());
		editor.putLong("access_expire", facebook.getAccessExpires());
		editor.commit();
		}
		 
	/**
	 * With nothing stored, the token is null and the expiry 0; isSessionValid then decides whether
	 * shareOnFacebook must authorize first.
	 */
	boolean restoreSession(Facebook facebook) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String access_token = settings.getString("access_token", null);
		long access_expire = settings.getLong("access_expire", 0);
		 
		facebook.setAccessToken(access_token);
		facebook.setAccessExpires(access_expire);
		 
		return facebook.isSessionValid();
	}
	
	/**
	 * Opens the feed dialog; only a completed post that returns a post id stops the share prompt.
	 */
	private void postOnFacebook(){
		Bundle values = new Bundle();
        values.putString("message", getString(R.string.social_msg));
        values.putString("picture", "http://www.games.example/fb/yumm/halloween.png");
        values.putString("link", "http://www.games.example/yumm");
		
		facebook.dialog(this, "stream.publish", values, new Facebook.DialogListener() {

			@Override
			public void onFacebookError(FacebookError e) {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onComplete(Bundle values) {
				final String postId = values.getString("post_id");
				if (postId != null) {
					dontTellFriends();
		        }
			}

			@Override
			public void onCancel() {
				
			}
        });
	}
	
	/**
	 * Posts at once with a valid restored session; otherwise it authorizes with publish
	 * permission, stores the new session and then posts.
	 */
	public void shareOnFacebook() {
		if(!restoreSession(facebook)){
			facebook.authorize(this, new String[]{"publish_stream"}, new Facebook.DialogListener() {
				@Override
				public void onFacebookError(FacebookError e) {
					System.out.println("facebook.auth.onFacebookError");
				}

				@Override
				public void onError(DialogError e) {
					System.out.println("facebook.auth.onError");
				}

				@Override
				public void onComplete(Bundle values) {
					System.out.println("facebook.auth.onComplete");
					storeSession(facebook);
					postOnFacebook();
				}

				@Override
				public void onCancel() {
					System.out.println("facebook.auth.onCancel");
				}
			});
		} else {
			postOnFacebook();
		}
	}
	
	/**
	 * Forwards activity results to the Facebook object, so an authorization started in
	 * shareOnFacebook can complete.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Opts out of the prompt before opening the share page, since startActivity returns no result
	 * from the browser.
	 */
	public void shareOnTwitter() {
		dontTellFriends();
		// The link and the message with hashtags are each URL-encoded as query parameters.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
		"http://twitter.com/share?url="+Uri.encode("http://www.games.example/yumm")+"&text="+Uri.encode(getString(R.string.social_msg)+" #Yumm #Android")));
		startActivity(browserIntent);
	}
	
	/**
	 * Stays null when banner creation failed in onCreate.
	 */
	private AdView adView;
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
}
