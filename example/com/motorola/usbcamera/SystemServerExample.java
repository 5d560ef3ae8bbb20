package com.motorola.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the system process's part: creates the observer, waits for its startup scan, then hands
 * each line of the file named by -Duevents to the kernel's stand-in as one uevent, printing the
 * broadcasts and the property after the scan and after each line.
 * Run: SYSFS=example/sys stubs/sysfs mvn -q test -Dtest=SystemServerExample -Duevents=example/uevents
 */
@RunWith(RobolectricTestRunner.class)
public class SystemServerExample {
    static final String ACTION = "com.motorola.internal.intent.action.MOT_USB_CAM_PLUG";

    /** Creates the observer as the system process does and waits for its startup scan. */
    static MotUsbCamObserver start(Application app) throws InterruptedException {
        MotUsbCamObserver observer = new MotUsbCamObserver(app);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MotUsbCamObserver.DeviceCheckThread) {
                thread.join();
            }
        }
        return observer;
    }

    /** Hands in one uevent written as KEY=VALUE pairs separated by spaces. */
    static void send(String line) throws InterruptedException {
        ShadowUEventObserver.sendUEvent(String.join("\0", line.trim().split(" +")) + "\0");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MotUsbCamObserver observer = start(app);
        int printed = print(app, 0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("uevents")))) {
            if (!line.isBlank()) {
                send(line);
                printed = print(app, printed);
            }
        }
        observer.stopObserving();
    }

    private static int print(Application app, int printed) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (Intent intent : intents.subList(printed, intents.size())) {
            if (ACTION.equals(intent.getAction())) {
                System.out.println("broadcast state=" + intent.getIntExtra("state", -1)
                        + " devnum=" + intent.getIntExtra("devnum", -1));
            }
        }
        System.out.println("hw.usbcam.path=" + SystemProperties.get("hw.usbcam.path"));
        return intents.size();
    }
}
