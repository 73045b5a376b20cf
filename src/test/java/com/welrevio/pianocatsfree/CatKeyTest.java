/*
 * Drives a CatKey directly, calling draw on a small canvas once per frame. Each cat has two
 * four-frame actions and two fidgets, of two and six frames, made of blank 1x1 bitmaps. The tests
 * read and set the cat's frame fields and countdowns between draws to check the play animation,
 * the idle countdown, the blink, a held fidget, and how a play rewinds a fidget before its action
 * starts.
 */
package com.welrevio.pianocatsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatKeyTest {

	private final Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

	private static ArrayList<Bitmap> frames(int count) {
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		for (int i = 0; i < count; i++)
			frames.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		return frames;
	}

	private static CatKey cat() {
		CatKey cat = new CatKey();
		cat.actions.add(frames(4));
		cat.actions.add(frames(4));
		cat.fidgets.add(frames(2));
		cat.fidgets.add(frames(6));
		return cat;
	}

	@Test
	public void playedCatRunsItsActionOutAndBackToRest() {
		CatKey cat = cat();
		cat.isAnimating = true;
		List<Integer> shown = new ArrayList<Integer>();
		// The frame is recorded before each draw, so the list starts at 0 and ends with the 0
		// during whose draw isAnimating went false. With four frames that is 0 to 3 and back down:
		// seven draws.
		while (cat.isAnimating) {
			shown.add(cat.currentFrame);
			cat.draw(canvas);
		}
		assertEquals(Arrays.asList(0, 1, 2, 3, 2, 1, 0), shown);
		assertFalse(cat.directionBackward);
	}

	@Test
	public void idleCatWaitsThenFidgetsAndAPlayRewindsTheFidget() {
		CatKey cat = cat();
		int wait = cat.auxCountdown;
		assertTrue(wait >= 150 && wait <= 420 && wait % 30 == 0);
		// The test needs wait + 1 draws; only the draw after the countdown runs out moves the
		// fidget's frame.
		for (int i = 0; i <= wait; i++)
			cat.draw(canvas);
		assertEquals(1, cat.auxCurrentFrame); // the blink
		// Three more draws take the two-frame blink back to frame 0 and start a fresh countdown.
		for (int i = 0; i < 3; i++)
			cat.draw(canvas);
		assertEquals(0, cat.auxCurrentFrame);
		assertTrue(cat.auxCountdown >= 150);

		// a non-blink fidget holds its last frame while idle
		cat.auxCountdown = 0;
		cat.currentFidget = 1;
		cat.auxCurrentFrame = 5;
		cat.draw(canvas);
		assertTrue(cat.auxDirectionBackward);
		int hold = cat.fidgetPauseCountdown;
		for (int i = 0; i < hold; i++)
			cat.draw(canvas);
		assertEquals(5, cat.auxCurrentFrame);

		// a play cancels the hold and rewinds two frames a draw, then the action starts
		cat.fidgetPauseCountdown = 10;
		cat.isAnimating = true;
		cat.draw(canvas);
		assertEquals(3, cat.auxCurrentFrame);
		cat.draw(canvas);
		cat.draw(canvas);
		assertEquals(0, cat.auxCurrentFrame);
		assertTrue(cat.auxCountdown >= 150);
		cat.draw(canvas);
		assertEquals(1, cat.currentFrame);
	}
}
