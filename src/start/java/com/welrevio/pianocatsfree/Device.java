/*
 * The constructor works in a set order. It registers how the store bind will be answered, sets up
 * the activity, then builds BillingService by hand from the intent the activity started and drains
 * the looper so the connection and the billing messages are delivered. Only then does it give the
 * laid-out view its bitmap surface and tell the holder's callbacks that the surface exists. Taps
 * dispatch events and idle the looper; the other methods read the view's private fields by
 * reflection or draw the screen into a copy.
 */
package com.welrevio.pianocatsfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import store.StandInStore;
import store.StoreBilling;

/**
 * The device's part under Robolectric, for the start and the tests: it builds PianoCatsFree
 * through its lifecycle, starts the service the activity asked for, answers its bind to the
 * store with StandInStore (or not at all), gives the PianoCatsView a surface over a Bitmap, runs
 * the clock, taps, and draws what the screen shows.
 */
public class Device {

	/** A SurfaceView whose holder draws into a Bitmap; Robolectric's own gives no canvas. */
	@Implements(SurfaceView.class)
	public static class BitmapSurface extends ShadowSurfaceView {
		/**
		 * Set by the constructor once the view has a size; lockCanvas and getSurfaceFrame both use
		 * it, so neither may run before that.
		 */
		Bitmap bitmap;
		/**
		 * Every lockCanvas wraps the same bitmap, so what the view draws stays there for screen()
		 * to copy.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(bitmap);
			}

			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	public final ActivityController<PianoCatsFree> controller;
	private final ServiceController<BillingService> service;
	public final PianoCatsFree activity;
	public final PianoCatsFree.PianoCatsView view;
	private final BitmapSurface surface;

	/** Starts the app; with no store, its billing service finds none to bind. */
	public Device(StandInStore store) {
		// The answer to the bind must be registered before BillingService is created below,
		// because it binds in onCreate.
		if (store != null)
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(StoreBilling.PACKAGE, "StandInStore"), store);
		else
			shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(StoreBilling.ACTION_BIND);
		controller = Robolectric.buildActivity(PianoCatsFree.class).setup();
		activity = controller.get();
		// Robolectric only records the service start, so the service is built here from that same
		// intent.
		Intent started = shadowOf(activity).getNextStartedService();
		service = Robolectric.buildService(BillingService.class, started).create().startCommand(0, 1);
		// Runs what is already due on the main looper, including the posted service connection and
		// the handler messages that BillingHelper sends from it.
		run(0);
		view = activity.findViewById(R.id.pianoCatsView);
		surface = Shadow.extract(view);
		// The bitmap takes the view's laid-out size, so setup() must already have measured the
		// view; a width or height of 0 would make createBitmap throw.
		surface.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Walks a copy, so a callback that registers or unregisters while it is being called does
		// not alter the list being iterated.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(surface.holder.getCallbacks())) {
			callback.surfaceCreated(surface.holder);
			// surfaceChanged comes after surfaceCreated and uses the bitmap's own size, the order
			// in which a real surface reports them.
			callback.surfaceChanged(surface.holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	/** The user leaves the app: it and its service are destroyed. */
	public void finish() {
		// The activity is paused and stopped before it is destroyed; destroying the service
		// afterwards clears BillingHelper's static store, which would otherwise carry over to the
		// next test.
		controller.pause().stop().destroy();
		service.destroy();
	}

	public static void run(long millis) {
		// Advances Robolectric's clock by millis and runs every main-looper task that falls due,
		// so run(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A finger down and up at x, y, through the window as a touch on the screen arrives. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
		// Lets any work posted in answer to the touch run before the caller checks its results.
		run(0);
	}

	/** The notes (1 to 13) sounded since the last call, in order of their numbers. */
	public List<Integer> notesSounded() {
		// Reads the view's private soundPool by its field name, so renaming that field breaks this
		// method.
		SoundPool pool = ReflectionHelpers.getField(view, "soundPool");
		List<Integer> notes = new ArrayList<Integer>();
		// Checks each note_N raw resource in turn, so the result is ordered by number rather than
		// by time, and a note played several times appears once.
		for (int note = 1; note <= 13; note++)
			if (shadowOf(pool).wasResourcePlayed(ReflectionHelpers.getStaticField(R.raw.class, "note_" + note)))
				notes.add(note);
		// Clearing here means the next call reports only notes played after this one.
		shadowOf(pool).clearPlayed();
		return notes;
	}

	public List<CatKey> keys() {
		// Returns the view's own list, not a copy, so changes to it reach the view.
		return ReflectionHelpers.getField(view, "catkeys");
	}

	/** The surface, with the window's views and a showing dialog over it. */
	public Bitmap screen() {
		// A mutable copy, so the layout and any dialog are drawn over the copy and the surface
		// bitmap is left as the view drew it.
		Bitmap screen = surface.bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(screen);
		activity.findViewById(R.id.pianoLayout).draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is drawn, and only while it is showing; a dismissed splash adds
		// nothing.
		if (dialog != null && dialog.isShowing())
			dialog.getWindow().getDecorView().draw(canvas);
		return screen;
	}

	public boolean shown(int id) {
		// Looks only at the view's own visibility, not at that of its parents.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
