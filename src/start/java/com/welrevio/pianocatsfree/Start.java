/*
 * Builds the app against a StandInStore and prints to standard output whether the splash shows at
 * start and after three seconds, where each cat key sits, and which buttons are showing. It then
 * taps each pair from the taps property, reports the notes each tap sounded and, one second later,
 * the buttons again. Last, it writes the screen as a PNG.
 */
package com.welrevio.pianocatsfree;

import android.graphics.Bitmap;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import store.StandInStore;

/**
 * Starts the app under Robolectric: -Dtaps="x,y x,y ..." are tapped on the screen one second
 * apart once the splash is gone, and -Dscreen=FILE (screen.png) gets the PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Device device = new Device(new StandInStore());
		say("started; splash " + (device.activity.mSplashDialog != null ? "shown" : "gone"));
		Device.run(3000);
		say("after 3 s: splash " + (device.activity.mSplashDialog != null ? "shown" : "gone"));
		StringBuilder keys = new StringBuilder("keys at");
		for (CatKey key : device.keys())
			keys.append(String.format(" %.0f,%.0f", key.position.x, key.position.y));
		say(keys.toString());
		buttons(device);
		// Splitting the trimmed value on runs of whitespace gives one empty string when no taps
		// are given, and the check below skips it.
		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			if (tap.isEmpty())
				continue;
			String[] xy = tap.split(",");
			// Each tap must have the form x,y; a missing y throws ArrayIndexOutOfBoundsException
			// and a non-number throws NumberFormatException.
			device.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			say("tap " + tap + ": notes sounded " + device.notesSounded());
			Device.run(1000);
			buttons(device);
		}
		String file = System.getProperty("screen", "screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect here.
			device.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("screen written to " + file);
	}

	private static void buttons(Device device) {
		StringBuilder shown = new StringBuilder("buttons shown:");
		for (int id : new int[] { R.id.main_purchase_yes, R.id.filename }) {
			Button button = device.activity.findViewById(id);
			if (device.shown(id))
				shown.append(String.format(" \"%s\" at %d,%d-%d,%d%s", button.getText(),
						button.getLeft(), button.getTop(), button.getRight(), button.getBottom(), button.isEnabled() ? "" : " (disabled)"));
		}
		// mFlagPlay is static on the view class rather than read from this device's view.
		if (PianoCatsFree.PianoCatsView.mFlagPlay)
			shown.append(" (playing)");
		shown.append("; recorder ").append(device.shown(R.id.filename) ? "on" : "locked");
		// latestPurchase is static and stays null until the store first answers.
		if (BillingHelper.latestPurchase != null)
			shown.append(", the store's last answer: ").append(BillingHelper.latestPurchase);
		say(shown + (device.view.storedTune.isEmpty() ? "" : "; stored tune of " + device.view.storedTune.size() + " notes"));
	}

	private static void say(String line) {
		System.out.println("[PianoCats] " + line);
	}
}
