package com.welrevio.pianocatsfree;

import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Looks up MotionEvent.getPointerCount through reflection so it is only
 * called where the platform provides it.
 */
public class Reflect {

    private static Method mMotionEvent_getPointerCount;

    static {
        // This runs once, at class load. A null method afterwards means the platform lacks it.
        initCompatibility();
    }

    /**
     * Resolves methods that may or may not exist depending on the API version.
     */
    private static void initCompatibility() {
        try {
        	mMotionEvent_getPointerCount = MotionEvent.class.getMethod(
                    "getPointerCount", new Class[] {}
            );
        } catch (NoSuchMethodException nsme) {
            /* Method not available; getPointerCount falls back to 1. */
        }
    }

    private static int pointerCount(MotionEvent event) {
        int pcount = 1;
        try {
            pcount = (Integer) mMotionEvent_getPointerCount.invoke(event);
        } catch (InvocationTargetException ite) {
            /* Reveal the wrapped exception. */
            Throwable te = ite.getCause();
            // Rethrow the original unchecked failure instead of the reflection wrapper. Checked
            // causes are wrapped in RuntimeException.
            if (te instanceof RuntimeException) {
                throw ((RuntimeException) te);
            } else if (te instanceof Error) {
                throw ((Error) te);
            } else {
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            // Logged only. The caller still gets the default of 1.
            System.err.println("unexpected " + ie);
        }
        return pcount;
    }

    /**
     * Calls the platform's MotionEvent.getPointerCount method if it exists,
     * otherwise returns 1.
     */
    public static int getPointerCount(MotionEvent event) {
        // The null check keeps callers on older platforms working with a single pointer.
        if (mMotionEvent_getPointerCount != null) {
            return pointerCount(event);
        } else {
            return 1;
        }
    }
}
