/*
 * Holds process-wide status flags in static fields, behind synchronized static getters and
 * setters, so any component can read or set them without an instance. The saved storage URI is the
 * exception: it is read from default shared preferences under the key "URI" rather than held in
 * memory. All fields start at their defaults each time the process starts.
 */
package com.caldeto.usbotgtrial;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

public class MyApplication extends Application {
    private static boolean usbReady = false;
    /**
     * MusicPlayServiceUSB attaches its notification button intents only when this is 1.
     */
    private static int mode = 0;
    private static boolean otgEnabled = false;
    private static String currentPath = null;
    private static boolean photoViewerOpen = false;
    private static boolean sessionActive = false;
    private static boolean accessDenied = false;
    private static boolean usbFragmentRestored = false;
    private static boolean storageBusy = false;
    private static boolean freeSpaceError = false;
    private static boolean initialized = false;

    public static synchronized boolean isUsbReady() {
        return usbReady;
    }

    public static synchronized int getMode() {
        return mode;
    }

    public static synchronized boolean isOtgEnabled() {
        return otgEnabled;
    }

    public static synchronized String getCurrentPath() {
        return currentPath;
    }

    public static synchronized boolean isPhotoViewerOpen() {
        return photoViewerOpen;
    }

    /**
     * Returns null when no "URI" string has been saved; otherwise it parses the stored string on
     * each call.
     */
    public static synchronized Uri getSavedUri(Context context) {
        String uriString = PreferenceManager.getDefaultSharedPreferences(context).getString("URI", null);
        return uriString != null ? Uri.parse(uriString) : null;
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }

    public static synchronized boolean isAccessDenied() {
        return accessDenied;
    }

    public static synchronized boolean isUsbFragmentRestored() {
        return usbFragmentRestored;
    }

    public static synchronized boolean isStorageBusy() {
        return storageBusy;
    }

    /**
     * Each setter and getter locks the class object, so single reads and writes are visible across
     * threads, but a get followed by a set is not atomic.
     */
    public static synchronized void setUsbReady(boolean status) {
        usbReady = status;
    }

    public static synchronized void setMode(int currentMode) {
        mode = currentMode;
    }

    public static synchronized void setOtgEnabled(boolean status) {
        otgEnabled = status;
    }

    public static synchronized void setCurrentPath(String path) {
        currentPath = path;
    }

    public static synchronized void setPhotoViewerOpen(boolean status) {
        photoViewerOpen = status;
    }

    public static synchronized void setSessionActive(boolean status) {
        sessionActive = status;
    }

    public static synchronized void setAccessDenied(boolean status) {
        accessDenied = status;
    }

    public static synchronized void setFreeSpaceError(boolean status) {
        freeSpaceError = status;
    }

    public static synchronized void setInitialized(boolean status) {
        initialized = status;
    }

    /**
     * Adds nothing to the superclass start-up; the static flags keep their field defaults until
     * set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
