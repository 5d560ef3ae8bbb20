// Stand-in for the kernel's uevent socket, which Robolectric does not emulate: a shadow of
// UEventObserver's four native methods. UEventObserver's own Java code matches the subscription
// and parses each message, so setup and the match calls have nothing to do.
package com.motorola.usbcamera;

import android.os.UEventObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UEventObserver.class)
public class ShadowUEventObserver {
    private static final Object sLock = new Object();
    /** The message handed in and not yet taken by the observer thread. */
    private static String sPending;
    /** Whether the observer thread waits for the next message. */
    private static boolean sWaiting;

    @Implementation
    protected static void nativeSetup() {
    }

    @Implementation
    protected static void nativeAddMatch(String match) {
    }

    @Implementation
    protected static void nativeRemoveMatch(String match) {
    }

    @Implementation
    protected static String nativeWaitForNextEvent() throws InterruptedException {
        synchronized (sLock) {
            sWaiting = true;
            sLock.notifyAll();
            while (sPending == null) {
                sLock.wait();
            }
            String message = sPending;
            sPending = null;
            sWaiting = false;
            return message;
        }
    }

    /**
     * Hands in one uevent as the kernel sends it, each KEY=VALUE ended by '\0', and returns once
     * the observer thread has handled it and waits again.
     */
    public static void sendUEvent(String message) throws InterruptedException {
        synchronized (sLock) {
            awaitObserver();
            sPending = message;
            sLock.notifyAll();
            awaitObserver();
        }
    }

    /**
     * Waits, holding sLock, for the observer thread to wait for the next message, and fails if it
     * stalled or died.
     */
    private static void awaitObserver() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (sPending != null || !sWaiting) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new IllegalStateException("the observer thread does not wait for the next uevent");
            }
            sLock.wait(left);
        }
    }
}
