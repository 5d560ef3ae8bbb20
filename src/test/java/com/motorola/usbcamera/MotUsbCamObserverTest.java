/*
 * Checks the observer by laying out sysfs files under /sys, starting it through
 * SystemServerExample.start, feeding uevents, then comparing the broadcasts and the hw.usbcam.path
 * property. Files must be written before start, since start joins the startup scan thread. Each
 * event call returns only once the observer thread waits again, so assertions right after it see
 * its effects. tearDown deletes /sys/dev and /sys/devices so each test starts from an empty tree.
 */
package com.motorola.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs under stubs/sysfs, which gives a writable /sys of its own. */
@RunWith(RobolectricTestRunner.class)
public class MotUsbCamObserverTest {
    /**
     * Appending n gives the DEVPATH of videoN, and "/sys" plus that path is where usbDevice
     * writes, so event(action, n) matches usbDevice(n, ...).
     */
    private static final String USB = "/devices/usb1/1-1/1-1:1.0/video4linux/video";
    private final Application app = RuntimeEnvironment.getApplication();
    private MotUsbCamObserver observer;

    @After
    public void tearDown() throws IOException {
        // Stays null when a test fails before start returns.
        if (observer != null) {
            observer.stopObserving();
        }
        for (String dir : new String[] {"/sys/dev", "/sys/devices"}) {
            if (new File(dir).exists()) {
                try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
                    // Reverse order puts children before their parents, so each directory is
                    // already empty when File.delete reaches it.
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    private static void write(String path, String text) throws IOException {
        // Files.writeString does not create missing parent directories.
        Files.createDirectories(Paths.get(path).getParent());
        Files.writeString(Paths.get(path), text);
    }

    /** Lays out a video node as /sys/dev/char shows it at start. */
    private static void charDevice(String node, String interfaceClass, String devname)
            throws IOException {
        write("/sys/dev/char/" + node + "/device/bInterfaceClass", interfaceClass + "\n");
        write("/sys/dev/char/" + node + "/uevent", "MAJOR=81\nDEVNAME=" + devname + "\n");
    }

    /** Lays out a USB video interface for a plug event, with its USB product. */
    private static void usbDevice(int n, String product) throws IOException {
        write("/sys" + USB + n + "/device/bInterfaceClass", "0e\n");
        write("/sys" + USB + n + "/device/uevent", "DEVTYPE=usb_interface\nPRODUCT=" + product + "\n");
    }

    private static void event(String action, int n) throws InterruptedException {
        // send turns the spaces into the '\0' separators a uevent uses.
        SystemServerExample.send("ACTION=" + action + " DEVPATH=" + USB + n
                + " SUBSYSTEM=video4linux DEVNAME=video" + n);
    }

    /** The broadcasts sent so far, as "state/devnum". */
    private List<String> broadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Fails the test if any broadcast carries another action.
            assertEquals(SystemServerExample.ACTION, intent.getAction());
            // -1 marks a missing extra, e.g. "1/3" is state 1 for devnum 3.
            seen.add(intent.getIntExtra("state", -1) + "/" + intent.getIntExtra("devnum", -1));
        }
        return seen;
    }

    private static String path() {
        return SystemProperties.get("hw.usbcam.path");
    }

    @Test
    public void startupScanPublishesCameraAndSkipsOtherNodes() throws Exception {
        charDevice("81:3", "0E", "video3");
        charDevice("81:1", "01", "video1");
        charDevice("189:0", "0e", "video7");
        observer = SystemServerExample.start(app);
        // Only 81:3 is expected: 81:1 has class 01, and 189:0 is skipped although its class is 0e;
        // upper-case "0E" still counts.
        assertEquals(List.of("1/3"), broadcasts());
        assertEquals("video3", path());
    }

    @Test
    public void cameraFoundAtStartIsTrackedUntilRemoved() throws Exception {
        charDevice("81:0", "0e", "video0");
        observer = SystemServerExample.start(app);
        event("remove", 0);
        assertEquals(List.of("1/0", "0/0"), broadcasts());
        // After the remove the property reads "unknown".
        assertEquals("unknown", path());
    }

    @Test
    public void pluggedCameraBecomesCurrentAndBuiltInOneSecond() throws Exception {
        usbDevice(1, "46d/825/10");
        usbDevice(2, "64e/e321/1");
        observer = SystemServerExample.start(app);
        // usbDevice writes nothing under /sys/dev/char, so no camera is expected before the add
        // events.
        assertEquals("unknown", path());
        event("add", 1);
        event("add", 2);
        // The second add, with product 64e/e321/1, is expected to raise no broadcast.
        assertEquals(List.of("1/1"), broadcasts());
        assertEquals("video1", path());
        // the built-in camera is second: it takes over when the current one goes
        event("remove", 1);
        // Removing video1 broadcasts 0/1 and moves the path to video2 without a new plug
        // broadcast.
        assertEquals(List.of("1/1", "0/1"), broadcasts());
        assertEquals("video2", path());
    }

    @Test
    public void removingCurrentPromotesSecondAndRemovingSecondIsSilent() throws Exception {
        usbDevice(1, "46d/825/10");
        usbDevice(2, "46d/825/10");
        observer = SystemServerExample.start(app);
        event("add", 1);
        event("add", 2);
        event("remove", 2);
        // Removing the non-current video2 broadcasts 0/2 and leaves video1 current.
        assertEquals(List.of("1/1", "1/2", "0/2"), broadcasts());
        assertEquals("video1", path());
        event("add", 2);
        event("remove", 1);
        // Re-adding video2 broadcasts 1/2; removing the current video1 then broadcasts nothing and
        // promotes video2.
        assertEquals(List.of("1/1", "1/2", "0/2", "1/2"), broadcasts());
        assertEquals("video2", path());
    }

    @Test
    public void ignoresIncompleteAndNonVideoEvents() throws Exception {
        usbDevice(1, "46d/825/10");
        observer = SystemServerExample.start(app);
        event("add", 1);
        // Lacks DEVNAME; the next lacks DEVPATH, and the third names radio0, not a video node.
        SystemServerExample.send("ACTION=add DEVPATH=" + USB + "1 SUBSYSTEM=video4linux");
        SystemServerExample.send("ACTION=remove SUBSYSTEM=video4linux DEVNAME=video1");
        SystemServerExample.send("ACTION=add DEVPATH=/devices/usb1/1-1/1-1:1.0/video4linux/radio0"
                + " SUBSYSTEM=video4linux DEVNAME=radio0");
        assertEquals(List.of("1/1"), broadcasts());
        assertEquals("video1", path());
    }

    @Test
    public void videoDeviceWithoutInterfaceClassIsNotBroadcast() throws Exception {
        usbDevice(1, "46d/825/10");
        observer = SystemServerExample.start(app);
        event("add", 1);
        // No files are laid out for this virtual path, so it has no bInterfaceClass to read.
        SystemServerExample.send("ACTION=add DEVPATH=/devices/virtual/video4linux/video5"
                + " SUBSYSTEM=video4linux DEVNAME=video5");
        assertEquals(List.of("1/1"), broadcasts());
        assertEquals("video1", path());
    }
}
