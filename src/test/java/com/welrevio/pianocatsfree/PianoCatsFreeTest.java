/*
 * Runs the whole activity through Device, with the store bind answered by StandInStore or refused.
 * The tests check the splash timing and start-up settings, the thirteen keys and the redraw of the
 * surface, which key a touch sounds, and how store states, the saved preference and a missing
 * store show or hide the recorder. The @After hook finishes any Device, so its BillingService
 * clears BillingHelper's static store before the next test. The first test builds and destroys its
 * own activity without a Device.
 */
package com.welrevio.pianocatsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import store.StandInStore;
import store.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class PianoCatsFreeTest {

	/**
	 * The recorder's store item id; RecorderTest sets its state with the same string.
	 */
	static final String RECORDER = "com.welrevio.pianocatsfree.recorder";
	private Device device;

	@After
	public void finish() {
		if (device != null)
			device.finish();
	}

	@Test
	public void startShowsTheSplashForThreeSecondsAndStartsBilling() {
		// Built without a Device, so no answer to the bind is registered and the started service
		// is never created.
		ActivityController<PianoCatsFree> controller = Robolectric.buildActivity(PianoCatsFree.class).setup();
		PianoCatsFree activity = controller.get();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertFalse(shadowOf(splash).isCancelable());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertEquals(BillingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_purchase_yes).getVisibility());
		// The splash is still up at 2800 ms and gone after 200 ms more, which pins its timeout
		// between 2800 and 3000 ms.
		Device.run(2800);
		assertTrue(splash.isShowing());
		Device.run(200);
		assertFalse(splash.isShowing());
		controller.pause().stop().destroy();
	}

	@Test
	public void surfaceGetsThirteenCatKeysAndIsRedrawnUntilDestroyed() {
		device = new Device(null);
		Device.run(3000);
		List<CatKey> keys = device.keys();
		// From left to right, true marks a black key, in the pattern of a piano from C to the next
		// C; the tests below show that key index i sounds note i + 1.
		boolean[] black = { false, true, false, true, false, false, true, false, true, false, true, false, false };
		assertEquals(13, keys.size());
		for (int i = 0; i < 13; i++)
			assertEquals(black[i], keys.get(i).isBlackKey);
		// run(100) gives the view's redraw time to reach the surface bitmap before the pixels are
		// read.
		Device.run(100);
		assertEquals(Color.WHITE, device.screen().getPixel(400, 470));
		assertEquals(Color.rgb(0x26, 0x26, 0x26), device.screen().getPixel(100, 200)); // a black cat

		// Once the surface is destroyed, red painted straight into the bitmap survives another 100
		// ms, which shows the view no longer redraws it.
		device.view.surfaceDestroyed(device.view.getHolder());
		Device.run(100);
		device.view.getHolder().lockCanvas(null).drawColor(Color.RED);
		Device.run(100);
		assertEquals(Color.RED, device.screen().getPixel(400, 470));
	}

	@Test
	public void touchOnACatPlaysItsNoteWhiteKeysFirst() {
		device = new Device(null);
		device.tap(50, 300);
		assertEquals(Arrays.asList(1), device.notesSounded());
		assertTrue(device.keys().get(0).isAnimating);
		// Only note 3 sounds, so white keys are checked first and one touch plays a single cat.
		device.tap(125, 200); // inside white key 2 and black key 1
		assertEquals(Arrays.asList(3), device.notesSounded());
		device.tap(100, 100); // black key 1 alone
		assertEquals(Arrays.asList(2), device.notesSounded());
		device.tap(400, 300); // between two cats
		assertEquals(Collections.emptyList(), device.notesSounded());

		// a second finger on key 12 while the first stays on key 0
		device.touch(MotionEvent.ACTION_DOWN, 50, 300);
		// The earlier ACTION_DOWN on key 0 sounds note 1, because notesSounded was last cleared
		// before it; the pointer-down event below then adds note 13 from key 12.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0; ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 50; at[0].y = 300; at[1].x = 750; at[1].y = 300;
		// The arguments are down and event time 0, the action with pointer index 1 in its index
		// bits, 2 pointers with their ids and coordinates, then meta state, button state, x and y
		// precision 1, device id, edge flags, source and flags.
		device.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(Arrays.asList(1, 13), device.notesSounded());
	}

	@Test
	public void slidingFingerPlaysEachCatOnceAsItEnters() {
		device = new Device(null);
		device.touch(MotionEvent.ACTION_DOWN, 50, 300);
		// The move to 60 stays inside key 0, so only the note 1 from the down is heard.
		device.touch(MotionEvent.ACTION_MOVE, 60, 300);
		assertEquals(Arrays.asList(1), device.notesSounded());
		// The move to 150 enters key 2 and plays it; the move to 160 stays inside key 2 and adds
		// nothing.
		device.touch(MotionEvent.ACTION_MOVE, 150, 300);
		device.touch(MotionEvent.ACTION_MOVE, 160, 300);
		assertEquals(Arrays.asList(3), device.notesSounded());
		device.touch(MotionEvent.ACTION_MOVE, 100, 300); // off the cats
		device.touch(MotionEvent.ACTION_MOVE, 150, 300);
		// Note 3 is heard again after the move off the cats, so a cat plays each time a finger
		// enters it, not only the first time.
		assertEquals(Arrays.asList(3), device.notesSounded());
	}

	@Test
	public void buyingTheRecorderFollowsTheStoresPurchaseStates() {
		StandInStore store = new StandInStore();
		device = new Device(store);
		assertTrue(device.shown(R.id.main_purchase_yes));
		device.activity.findViewById(R.id.main_purchase_yes).performClick();
		Device.run(0);
		assertFalse(device.shown(R.id.filename));
		// A canceled answer neither unlocks the recorder nor saves the purchase.
		assertFalse(purchaseSaved());

		store.setState(RECORDER, StoreBilling.PURCHASED);
		device.activity.findViewById(R.id.main_purchase_yes).performClick();
		Device.run(0);
		assertTrue(device.shown(R.id.filename));
		assertFalse(device.shown(R.id.main_purchase_yes));
		assertTrue(purchaseSaved());

		store.setState(RECORDER, StoreBilling.REFUNDED);
		// A restore reports REFUNDED, which locks the recorder again, shows the buy button and
		// clears the saved flag.
		BillingHelper.restoreTransactionInformation(BillingSecurity.generateNonce());
		Device.run(0);
		assertFalse(device.shown(R.id.filename));
		assertTrue(device.shown(R.id.main_purchase_yes));
		assertFalse(purchaseSaved());
	}

	@Test
	public void earlierPurchaseIsRestoredWhenBillingStarts() {
		StandInStore store = new StandInStore();
		store.setState(RECORDER, StoreBilling.PURCHASED);
		// There is no click here; the PURCHASED state must reach the app while billing starts,
		// within Device's run(0).
		device = new Device(store);
		assertTrue(device.shown(R.id.filename));
		assertTrue(purchaseSaved());
	}

	@Test
	public void withoutBillingThePurchaseButtonStaysHiddenAndIsDisabled() {
		device = new Device(null);
		View buy = device.activity.findViewById(R.id.main_purchase_yes);
		assertEquals(View.INVISIBLE, buy.getVisibility());
		buy.performClick();
		assertFalse(buy.isEnabled());
	}

	@Test
	public void savedPurchaseTurnsTheRecorderOnAtStart() {
		// getPreferences in the activity uses a file named after the activity class, which is why
		// this same file is written here by name; commit finishes the write before the app starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("PianoCatsFree", Context.MODE_PRIVATE)
				.edit().putBoolean("purchasedRecorder", true).commit();
		device = new Device(null);
		assertTrue(device.shown(R.id.filename));
		assertFalse(device.shown(R.id.main_purchase_yes));
	}

	private boolean purchaseSaved() {
		return device.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("purchasedRecorder", false);
	}
}
