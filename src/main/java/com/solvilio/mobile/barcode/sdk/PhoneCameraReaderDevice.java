package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.DataManSystem;

/**
 * Reader device that scans with the phone's own camera. The context must be an Activity; the
 * preview is shown in previewContainer, or full screen when it is null.
 */
class PhoneCameraReaderDevice extends ReaderDevice {

    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer) {
        DataManSystem dms = DataManSystem.createDataManSystemOverCamera(context, cameraMode, previewOptions, previewContainer);
        initDMS(dms);
    }

    /**
     * The camera is built into the phone, so it is always reported as available.
     */
    @Override
    public Availability getAvailability() {
        return Availability.AVAILABLE;
    }

    @Override
    protected void connectImpl() {
        dms.connect();
    }

    /**
     * A built-in camera is never attached or detached, so there is nothing to listen for and
     * onAvailabilityChanged is never raised.
     */
    @Override
    public boolean startAvailabilityListening() {
        return true;
    }

    @Override
    public void stopAvailabilityListening() {
        // nothing was registered by startAvailabilityListening
    }
}
