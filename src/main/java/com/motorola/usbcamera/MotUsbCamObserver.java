/*
 * Tracks up to two video4linux camera devices and publishes the active one as a system property
 * and a plug broadcast. The constructor starts listening for kernel uevents, resets the property
 * to "unknown" and launches a one-shot thread that scans the devices already present at start.
 * After that, onUEvent updates the slots on each add or remove event, rewrites the property from
 * the current slot and broadcasts when the active camera changes. The slot fields are shared by
 * both threads, and their updates are serialized on the observer's own monitor.
 */
package com.motorola.usbcamera;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.util.Slog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class MotUsbCamObserver extends UEventObserver {
    private static final String TAG = MotUsbCamObserver.class.getSimpleName();
    private static final boolean LOG = true;

    /**
     * Passed to startObserving, so only uevents whose text contains this match reach onUEvent.
     */
    private static final String MOT_USB_CAM_UEVENT_MATCH = "SUBSYSTEM=video4linux";
    /**
     * Holds "videoN" for the current device, or "unknown" when no device is tracked.
     */
    private static final String MOT_USB_CAM_PATH_PROP = "hw.usbcam.path";

    /**
     * Runs once at construction and registers devices present before any uevent arrives, using the
     * same slot bookkeeping as onUEvent.
     */
    class DeviceCheckThread extends Thread {
        public void run() {
            // Entries here are named "major:minor" and link to the sysfs node of each character
            // device.
            File dev_dir = new File("/sys/dev/char");
            if (dev_dir != null) {
                // listFiles returns null when the directory can't be listed, and then nothing is
                // scanned.
                File[] subdirArray = dev_dir.listFiles();

                if (subdirArray != null) {
                    for (int i = 0; i < subdirArray.length; i++) {
                        File f = subdirArray[i];
                        String devnode = f.getName();
                        if (LOG)
                            Slog.v(TAG, "start camera observer opendir  ====> " + devnode);
                        // Only names starting with "81:" pass; for example "81:3" passes and
                        // "189:3" does not.
                        if (devnode != null && devnode.indexOf("81:") == 0) {
                            if (LOG)
                                Slog.v(TAG, " a /dev/video found ");
                            Reader fr = null;
                            int videoDeviceIndex = 0;
                            int length = 0;
                            // Only the first two characters of bInterfaceClass are read and
                            // compared.
                            char tempchar[] = new char[2];
                            try {
                                File interfaceClassFile = new File("/sys/dev/char/" + devnode + "/device/bInterfaceClass");
                                // Takes the minor number after the colon ("81:3" gives 3), which
                                // is the number stored in the slots below; a non-numeric minor
                                // throws and the catch at 126 skips the entry.
                                videoDeviceIndex = Integer.parseInt(devnode.substring(devnode.indexOf(":") + 1));
                                // Without bInterfaceClass the entry is skipped; continue still
                                // runs the finally block, where fr is still null.
                                if (interfaceClassFile == null || !interfaceClassFile.exists()) {
                                    continue;
                                }
                                fr = new InputStreamReader(new FileInputStream("/sys/dev/char/"
                                        + devnode + "/device/bInterfaceClass"));
                                if (fr != null)
                                    length = fr.read(tempchar);
                                if (length != -1) {
                                    if (LOG)
                                        Slog.v(TAG, " reading protocol ID ");
                                }
                                // Accepts "0e" or "0E"; after a short read the unread slots stay
                                // '\0', so the test fails and the entry is skipped.
                                if (tempchar[0] != '0' || (tempchar[1] != 'e' && tempchar[1] != 'E')) {
                                    if (LOG)
                                        Slog.v(TAG, " protocol ID not match");
                                    continue;
                                }
                                if (LOG)
                                    Slog.v(TAG, "class ID found ");

                                InputStreamReader input = null;
                                try {
                                    File ueventFile = new File("/sys/dev/char/" + devnode + "/uevent");
                                    if (ueventFile != null && ueventFile.exists()) {
                                        input = new InputStreamReader(new FileInputStream("/sys/dev/char/"
                                                + devnode + "/uevent"));
                                        char[] buf = new char[1024];
                                        // A single read of up to 1024 characters is taken as the
                                        // whole uevent file.
                                        int len = input.read(buf, 0, 1024);
                                        if (len > 0) {
                                            // The text holds several KEY=VALUE lines, so DEVNAME
                                            // is searched anywhere in it.
                                            String line = new String(buf, 0, len).trim();
                                            if (line.indexOf("DEVNAME=video") != -1) {
                                                if (LOG)
                                                    Slog.v(TAG, "LD2P built in web camera detected");
                                                // Parses everything after "video" to the end of the
                                                // trimmed text, so this works only when DEVNAME is
                                                // the last line; for example
                                                // "MINOR=0\nDEVNAME=video0" gives 0, and otherwise
                                                // parseInt throws and the entry is skipped before
                                                // the slot update.
                                                int devname_index = Integer.parseInt(line.substring(
                                                        line.indexOf("video") + 5));
                                                String devname = "video" + devname_index;
                                                // Set for each matching device, so when two devices
                                                // are scanned the later one owns the property.
                                                SystemProperties.set(MOT_USB_CAM_PATH_PROP,
                                                        devname);
                                                if (LOG)
                                                    Slog.v(TAG, "set usb camera path property: " + devname);

                                                // Announces the device as plugged at start, with
                                                // state 1 and the index parsed from DEVNAME.
                                                Intent intent = new Intent("com.motorola.internal.intent.action.MOT_USB_CAM_PLUG");
                                                intent.putExtra("state", 1);
                                                intent.putExtra("devnum", devname_index);
                                                if (LOG)
                                                    Slog.v(TAG, "send out intent at start: "
                                                            + "state: " + 1 + " devnum: "
                                                            + devname_index + " ");
                                                // A null permission means receivers need no
                                                // permission to get this broadcast.
                                                mContext.sendBroadcast(intent, null);
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    // A failed uevent read is only logged; the slot update below
                                    // still runs for this device.
                                    e.printStackTrace();
                                } finally {
                                    if (input != null) {
                                        try {
                                            input.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }

                                // Locks the same monitor that onUEvent holds, so this update can't
                                // interleave with an event.
                                synchronized (MotUsbCamObserver.this) {
                                    // The first device becomes current. On a second device the
                                    // earlier one moves to the second slot and the newer one
                                    // becomes current, and any later device is ignored. For
                                    // example, minors 0 then 1 give current 1, second 0 and a
                                    // count of 2.
                                    if (mUsbCamCurrentDevNum == -1) {
                                        mUsbCamCurrentDevNum = videoDeviceIndex;
                                        mUsbCamNumOfDev++;
                                    } else {
                                        // more than one video device found,
                                        // keep the earlier one as the second device
                                        if (mUsbCamSecondDevNum == -1) {
                                            mUsbCamSecondDevNum = mUsbCamCurrentDevNum;
                                            mUsbCamCurrentDevNum = videoDeviceIndex;
                                            mUsbCamNumOfDev++;
                                        }
                                    }
                                }
                            } catch (IOException e1) {
                                // Read or parse failures skip only this entry; continue leaves the
                                // try, so the finally still closes fr.
                                e1.printStackTrace();
                                continue;
                            } catch (NumberFormatException e2) {
                                e2.printStackTrace();
                                continue;
                            } finally {
                                if (fr != null) {
                                    try {
                                     fr.close();
                                    } catch (IOException e1) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inactive backup device number; -1 means empty.
     */
    private int mUsbCamSecondDevNum = -1;
    /**
     * Active device number, mirrored into the property; -1 means none.
     */
    private int mUsbCamCurrentDevNum = -1;
    /**
     * Number of tracked devices, changed together with the two slots.
     */
    private int mUsbCamNumOfDev = 0;
    /**
     * Decided anew in each event branch and read by the broadcast check at the end of onUEvent.
     */
    private boolean mSendIntent = false;

    private final Context mContext;

    /**
     * The property is reset before the scan thread starts, so a device found by the scan
     * overwrites "unknown"; the thread is not joined, so the constructor returns at once.
     */
    public MotUsbCamObserver(Context context) {
        mContext = context;
        startObserving(MOT_USB_CAM_UEVENT_MATCH);
        SystemProperties.set(MOT_USB_CAM_PATH_PROP, "unknown");
        Thread deviceCheckThread = new DeviceCheckThread();
        deviceCheckThread.start();
    }

    @Override
    public synchronized void onUEvent(UEventObserver.UEvent event) {
        Slog.v(TAG, "enter onUEvent(), get event ====> " + event);
        try {
            String action = null;
            String devpath = null;
            String devname = null;
            // Stays -1 for actions other than add or remove, which then reach the final else
            // branch and never broadcast.
            int state = -1;
            int devnum = -1;
            boolean foundLd2pWebCam = false;

            action = event.get("ACTION");
            devpath = event.get("DEVPATH");
            devname = event.get("DEVNAME");

            // assign state add/remove
            if (action != null && devpath != null && devname != null) {
                if (action.equals("add")) {
                    state = 1;
                    if (LOG)
                        Slog.v(TAG, "state = add");
                } else if (action.equals("remove")) {
                    state = 0;
                    if (LOG)
                        Slog.v(TAG, "state = remove");
                }
                if (LOG) {
                    Slog.v(TAG, "devpath = " + devpath);
                    Slog.v(TAG, "devname = " + devname);
                }
                // check if this is a camera device
                if (devname.indexOf("video") == -1
                        || devpath.indexOf("video4linux") == -1) {
                    if (LOG)
                        Slog.v(TAG, "not a video device ");
                    return;
                } else {
                    // valid video4linux device is reported
                    devnum = Integer.parseInt(devname.substring(devname
                            .lastIndexOf("o") + 1));
                    // Removing the current device promotes the second one. For example, with
                    // current 1 and second 0, removing video1 leaves current 0, second -1, a count
                    // of 1, and a broadcast with state 0 and devnum 1.
                    if (state == 0 && mUsbCamCurrentDevNum == devnum) {
                        // remove the current one
                        mSendIntent = true;
                        mUsbCamCurrentDevNum = mUsbCamSecondDevNum;
                        mUsbCamSecondDevNum = -1;
                        mUsbCamNumOfDev--;
                        if (LOG)
                            Slog.v(TAG, "different event, ought to send intent, dev num" + mUsbCamCurrentDevNum);
                    } else if (state == 1
                            && mUsbCamCurrentDevNum != devnum
                            && mUsbCamSecondDevNum != devnum
                            && mUsbCamNumOfDev < 2) {
                        mSendIntent = false;
                        // Without bInterfaceClass nothing changes and mSendIntent stays false, but
                        // the property is still rewritten below.
                        File interfaceClassFile = new File("/sys" + devpath + "/device/"
                                + "bInterfaceClass");
                        if (interfaceClassFile != null && interfaceClassFile.exists()) {
                            BufferedReader input = null;
                            try {
                                // The parent device's uevent is read line by line, looking for a
                                // fixed PRODUCT prefix.
                                File ueventFile = new File("/sys" + devpath + "/device/uevent");
                                if (ueventFile != null && ueventFile.exists()) {
                                    input = new BufferedReader(
                                            new FileReader(ueventFile));
                                    String line;
                                    while ((line = input.readLine()) != null) {
                                        if (line.indexOf("PRODUCT=64e/e321/")
                                                != -1) {
                                            foundLd2pWebCam = true;
                                            if (LOG)
                                                Slog.v(TAG, "LD2P built in web camera detected");
                                            break;
                                        }
                                    }
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } finally {
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException e1) {
                                    }
                                }
                            }
                            // A matching built-in camera that arrives while another device is
                            // current goes into the second slot without a broadcast, so the active
                            // camera stays. Any other added device becomes current and the old
                            // current moves to the second slot. For example, current 2 plus a
                            // non-matching video3 gives current 3, second 2 and a broadcast with
                            // state 1 and devnum 3.
                            if (foundLd2pWebCam && mUsbCamCurrentDevNum != -1) {
                                mSendIntent = false;
                                mUsbCamSecondDevNum = devnum;
                                mUsbCamNumOfDev++;
                                if (LOG)
                                    Slog.v(TAG, "different event, but not to send intent, dev num" + mUsbCamCurrentDevNum);
                            } else {
                                mSendIntent = true;
                                mUsbCamSecondDevNum = mUsbCamCurrentDevNum;
                                mUsbCamCurrentDevNum = devnum;
                                mUsbCamNumOfDev++;
                                if (LOG)
                                    Slog.v(TAG, "different event, ought to send intent, dev num" + mUsbCamCurrentDevNum);
                            }
                        }
                    } else if (state == 0 && mUsbCamSecondDevNum == devnum) {
                        // remove the second one(not active one)
                        mSendIntent = false;
                        mUsbCamSecondDevNum = -1;
                        mUsbCamNumOfDev--;
                        if (LOG)
                            Slog.v(TAG, "different event, but not to send intent, dev num" + mUsbCamCurrentDevNum);
                    } else {
                        //same state/devnum with former event
                        //don't send intent/change camera device
                        mSendIntent = false;
                        if (LOG)
                            Slog.v(TAG, "same uevent, do not send intent ");
                    }
                }

                if (LOG)
                    Slog.v(TAG, "totall number of devices: [" + mUsbCamNumOfDev + "]");

                // The property is rewritten after every video event, whichever branch ran.
                if (mUsbCamCurrentDevNum == -1) {
                    SystemProperties.set(MOT_USB_CAM_PATH_PROP,
                            "unknown");
                    if (LOG)
                        Slog.v(TAG, "set usb camera path property: unknown");
                } else {
                    // Keeps the event's name from "video" through its last 'o' and appends the
                    // current number; for example, event "video3" with current 2 gives "video2".
                    devname = devname.substring(
                            devname.indexOf("video"),
                            devname.lastIndexOf("o") + 1)
                            + String.valueOf(mUsbCamCurrentDevNum);
                    SystemProperties.set(MOT_USB_CAM_PATH_PROP, devname);
                    if (LOG)
                        Slog.v(TAG, "set usb camera path property: "+ devname);
                }

                // The broadcast carries the event's own devnum and state, not the new current
                // device; removing current 1 reports devnum 1 with state 0.
                if (state != -1 && devnum >= 0 && mSendIntent) {
                    // send out a intent
                    Intent intent = new Intent("com.motorola.internal.intent.action.MOT_USB_CAM_PLUG");
                    intent.putExtra("state", state);
                    intent.putExtra("devnum", devnum);
                    if (LOG)
                        Slog.v(TAG, "send out intent: state: " + state
                                + " devnum: " + devnum + " ");
                    mContext.sendBroadcast(intent, null);
                }
            }
        } catch (NumberFormatException e) {
            Slog.e(TAG, "Could not parse switch state from event " + event);
        }
    }
}
