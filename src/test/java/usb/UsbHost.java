package usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

/**
 * The Android host's part for a USB stick: plugging it in and out, with the broadcasts the system
 * sends for that, and the user's answer to the permission prompt.
 */
public final class UsbHost {
    private UsbHost() {
    }

    /** Attaches a stick whose blocks the UsbVolume stand-in reads from the given disk image. */
    public static UsbDevice attach(String imagePath, boolean permitted) {
        // The property is process-wide and UsbVolume.init reads it when it opens a drive, so every
        // attached device reads the image set last.
        System.setProperty("usbotg.image", imagePath);
        // Mass storage, SCSI transparent command set, bulk-only transport
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        // Class 8, subclass 6 and protocol 80 are what UsbVolume.getDevices looks for, so this
        // device is listed as a drive.
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "", 8, 6, 80)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "Maker", "Stick",
                "1.00", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        Context context = RuntimeEnvironment.getApplication();
        // permitted becomes the answer of UsbManager.hasPermission, and UsbVolume.init returns
        // false without that permission.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Pulls the stick out. */
    public static void detach(UsbDevice device) {
        Context context = RuntimeEnvironment.getApplication();
        // The device is removed before the broadcast, so receivers no longer find it in the device
        // list.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The system's reply to the app's permission request, as the prompt's OK or Cancel sends it. */
    public static void answerPermission(UsbDevice device, boolean granted) {
        Intent reply = new Intent("com.android.caldeto.usbotg.USB_PERMISSION");
        // The reply is delivered only to receivers in the app's own package.
        reply.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        reply.putExtra(UsbManager.EXTRA_DEVICE, device);
        reply.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        RuntimeEnvironment.getApplication().sendBroadcast(reply);
    }
}
