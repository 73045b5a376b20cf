/*
 * Checks Reflect.getPointerCount both ways. While it holds the platform's
 * MotionEvent.getPointerCount method, it reads the real count, 2 here. With that static Method set
 * to null, it answers 1. The field is swapped by name through ReflectionHelpers and put back in
 * finally, because it is static and would otherwise stay null for later tests.
 */
package com.welrevio.pianocatsfree;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ReflectTest {

	@Test
	public void pointerCountComesFromThePlatformOrIsOne() {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0; ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		assertEquals(2, Reflect.getPointerCount(event));

		Method platform = ReflectionHelpers.getStaticField(Reflect.class, "mMotionEvent_getPointerCount");
		ReflectionHelpers.setStaticField(Reflect.class, "mMotionEvent_getPointerCount", null);
		try {
			assertEquals(1, Reflect.getPointerCount(event));
		} finally {
			ReflectionHelpers.setStaticField(Reflect.class, "mMotionEvent_getPointerCount", platform);
		}
	}
}
