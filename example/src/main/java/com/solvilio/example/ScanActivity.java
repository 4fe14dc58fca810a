/*
 * Lays out a camera preview container above a text view, creates a phone-camera reader drawing
 * into that container, and, once connect succeeds, enables four symbologies and starts scanning.
 * Each good read in a result batch is shown on screen and printed, and the reader is disconnected
 * after the first batch. Connection errors take the same show path. onDestroy stops and
 * disconnects the reader only if it is still connected.
 */
package com.solvilio.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.mobile.barcode.sdk.ReadResult;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.Symbology;

/**
 * Scans one code with the phone's camera and shows what was read.
 */
public class ScanActivity extends Activity implements ReaderDevice.ReaderDeviceListener {

    /**
     * Package-private so ExampleHost can poll its length; it gains one line per show() call.
     */
    TextView resultView;
    /**
     * Assigned in onCreate and dereferenced unconditionally in onDestroy.
     */
    private ReaderDevice reader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The camera preview is shown in this container, the results below it.
        RelativeLayout preview = new RelativeLayout(this);
        resultView = new TextView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the preview all the height the result view leaves free.
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(resultView);
        setContentView(root);

        // Camera mode 0, no preview options; CAMERA permission must have been granted.
        reader = ReaderDevice.getPhoneCameraDevice(this, 0, 0, preview);
        reader.setReaderDeviceListener(this);
        // On an error the message is shown and the lambda returns, so no symbology is enabled and
        // scanning never starts.
        reader.connect((device, error) -> {
            if (error != null) {
                show("Connection failed: " + error);
                return;
            }
            for (Symbology symbology : new Symbology[] {
                    Symbology.QR, Symbology.DATAMATRIX, Symbology.C128, Symbology.UPC_EAN }) {
                device.setSymbologyEnabled(symbology, true, null);
            }
            device.startScanning();
        });
    }

    @Override
    public void onReadResultReceived(ReaderDevice reader, ReadResults results) {
        // Only good reads are shown. A batch with none still reaches the disconnect below and
        // leaves resultView empty, so ExampleHost waits until its limit.
        for (int i = 0; i < results.getCount(); i++) {
            ReadResult result = results.getResultAt(i);
            if (result.isGoodRead()) {
                show(result.getSymbology() + ": " + result.getReadString());
            }
        }
        // Disconnecting after the first batch limits the activity to one scan.
        reader.disconnect();
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice reader) {
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice reader) {
    }

    @Override
    protected void onDestroy() {
        // The state check skips stopScanning and disconnect when onReadResultReceived has already
        // disconnected, or when connect failed.
        if (reader.getConnectionState() == ConnectionState.Connected) {
            reader.stopScanning();
            reader.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Also printed to standard output, so a host run shows each line in the console.
     */
    private void show(String line) {
        resultView.append(line + "\n");
        System.out.println(line);
    }
}
