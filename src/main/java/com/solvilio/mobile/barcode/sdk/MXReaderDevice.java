/*
 * Adapts a ReaderDevice to an MX reader attached over USB. The constructor builds the
 * DataManSystem for the device and hands it to initDMS, and connecting simply opens that system.
 * Availability is judged from the USB devices and accessories that UsbDiscoverer reports. MX-1500
 * and MX-1502 types switch their light with direct light commands, while other types use the
 * inherited command. Between startAvailabilityListening and stopAvailabilityListening, attach and
 * detach broadcasts are passed to the listener as availability changes.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.discovery.UsbDiscoverer;

import java.util.HashMap;

/**
 * MX reader device implementation, with direct light commands for MX-1500 and MX-1502.
 */
class MXReaderDevice extends ReaderDevice {

    private Context ctx;

    MXReaderDevice(Context ctx) {
        DataManSystem dms = DataManSystem.createDataManSystemForMXDevice(ctx);
        // The application context is kept instead of the given one, and it is the context the
        // attach receiver is later registered on and unregistered from.
        this.ctx = ctx.getApplicationContext();
        initDMS(dms);
    }

    @Override
    public Availability getAvailability() {
        HashMap<String, UsbDevice> usbDevices = UsbDiscoverer.getDataManDevices(ctx);
        UsbAccessory[] usbAccessories = UsbDiscoverer.getDataManAccessories(ctx);
        // A null from either discovery call means the state cannot be told, so UNKNOWN is
        // returned. Otherwise one device or one accessory is enough for AVAILABLE.
        if (usbDevices == null || usbAccessories == null)
            return Availability.UNKNOWN;
        return (usbDevices.size() > 0 || usbAccessories.length > 0) ? Availability.AVAILABLE : Availability.UNAVAILABLE;
    }

    @Override
    protected void connectImpl() {
        dms.connect();
    }

    @Override
    protected LightCommand getLightCommand() {
        if (isMX1500()) {
            return new LightCommand() {
                @Override
                public String setAll(boolean enable) {
                    // All four light channels are switched together by one command.
                    return "SET LIGHT.DIRECT " + (enable ? "ON ON ON ON" : "OFF OFF OFF OFF");
                }

                @Override
                public String set(boolean[] enable) {
                    return null;
                }

                @Override
                public String get() {
                    return "GET LIGHT.DIRECT";
                }

                @Override
                public boolean isOn(DmccResponse response) {
                    // True only when the payload is exactly four ONs, so a mixed state such as "ON
                    // OFF ON ON" counts as off.
                    return "ON ON ON ON".equals(response.getPayLoad());
                }
            };
        } else {
            return super.getLightCommand();
        }
    }

    private boolean isMX1500() {
        // deviceType is inherited state. Until it holds one of these two names, the inherited
        // light command is used.
        return "MX-1500".equals(deviceType) || "MX-1502".equals(deviceType);
    }

    private BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (readerDeviceListener != null)
                readerDeviceListener.onAvailabilityChanged(MXReaderDevice.this);
        }
    };

    @Override
    public boolean startAvailabilityListening() {
        try {
            // The same receiver is registered for both the attach and detach actions. An exception
            // from either registration makes this return false.
            ctx.registerReceiver(attachReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_ATTACHED"));
            ctx.registerReceiver(attachReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_DETACHED"));
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void stopAvailabilityListening() {
        try {
            // Unregistering a receiver that is not registered throws, and the exception is
            // swallowed, so stop may be called without a prior start.
            ctx.unregisterReceiver(attachReceiver);
        }
        catch (Exception ex) {
            // ignore
        }
    }
}
