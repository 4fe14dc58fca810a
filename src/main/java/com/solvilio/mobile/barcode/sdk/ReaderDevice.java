/*
 * Abstract base for a barcode reader driven through a DataManSystem connection. A concrete
 * subclass sets up the connection and must call initDMS before anything else, since almost every
 * method uses dms. initDMS makes this object the connection listener and builds a ResultCollector
 * for READ_XML results. Public operations become DMCC command strings sent through dms, and
 * optional callbacks receive the response payload and error. Connection events go to a one-shot
 * completion listener and to the general reader listener, while collected results are parsed and
 * posted to the constructing thread's Handler.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the DataManSystem connection callbacks and the collector callback, so dms and the
 * current ResultCollector call back into this instance. The two listeners and the collector are
 * the state shared between those callbacks and the public methods.
 */
public abstract class ReaderDevice implements DataManSystem.OnConnectedListener,
        DataManSystem.OnDisconnectedListener,
        DataManSystem.OnConnectionErrorListener,
        ResultCollector.ResultCollectorListener {
    //region Public inner classes
    public enum Availability {
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }

    public interface ReaderDeviceListener {
        void onAvailabilityChanged(ReaderDevice reader);
        void onConnectionStateChanged(ReaderDevice reader);
        void onReadResultReceived(ReaderDevice reader, ReadResults results);
    }

    public interface OnConnectionCompletedListener {
        void onConnectionCompleted(ReaderDevice reader, Throwable e);
    }

    public interface OnDeviceBatteryLevelListener {
        void onDeviceBatteryLevelReceived(ReaderDevice reader, int level, Throwable e);
    }

    /**
     * Each constant pairs a display name, which toString and getName return, with the DMCC
     * parameter name used to build SET and GET commands.
     */
    public enum Symbology {
        UNKNOWN("Unknown", ""),
        //region Public symbologies list
        DATAMATRIX("Data Matrix", "SYMBOL.DATAMATRIX"),
        QR("QR", "SYMBOL.QR"),
        C128("Code 128", "SYMBOL.C128"),
        UPC_EAN("UPC/EAN", "SYMBOL.UPC-EAN"),
        C11("Code 11", "SYMBOL.C11"),
        C39("Code 39", "SYMBOL.C39"),
        C93("Code 93", "SYMBOL.C93"),
        I2O5("Interleaved 2 of 5", "SYMBOL.I2O5"),
        CODABAR("Codabar", "SYMBOL.CODABAR"),
        EAN_UCC("EAN-UCC", "SYMBOL.EAN-UCC"),
        PHARMACODE("Pharmacode", "SYMBOL.PHARMACODE"),
        MAXICODE("MaxiCode", "SYMBOL.MAXICODE"),
        PDF417("PDF417", "SYMBOL.PDF417"),
        MICROPDF417("Micro PDF417", "SYMBOL.MICROPDF417"),
        DATABAR("Databar", "SYMBOL.DATABAR"),
        POSTNET("POSTNET", "SYMBOL.POSTNET"),
        PLANET("PLANET", "SYMBOL.PLANET"),
        FOUR_STATE_JAP("Japan Post", "SYMBOL.4STATE-JAP"),
        FOUR_STATE_AUS("Australia Post", "SYMBOL.4STATE-AUS"),
        FOUR_STATE_UPU("UPU", "SYMBOL.4STATE-UPU"),
        FOUR_STATE_IMB("IMB", "SYMBOL.4STATE-IMB"),
        VERICODE("VERICODE", "SYMBOL.VERICODE"),
        RPC("RPC", "SYMBOL.RPC"),
        MSI("MSI", "SYMBOL.MSI"),
        AZTECCODE("AztecCode", "SYMBOL.AZTECCODE"),
        DOTCODE("DotCode", "SYMBOL.DOTCODE"),
        C25("C25", "SYMBOL.C25"),
        C39_CONVERT_TO_C32("C39 to C32", "SYMBOL.C39-CONVERT-TO-C32"),
        OCR("OCR", "SYMBOL.OCR"),
        FOUR_STATE_RMC("RMC", "SYMBOL.4STATE-RMC"),
        TELEPEN("Telepen", "SYMBOL.TELEPEN");
        //endregion

        private String dmcc;
        private String name;

        //region Public methods
        @Override
        public String toString() {
            return name;
        }
        //endregion

        //region Constructor, properties
        Symbology(String name, String dmcc) {
            this.name = name;
            this.dmcc = dmcc;
        }

        public String getDMCC() {
            return dmcc;
        }

        public String getName() {
            return name;
        }
        //endregion
    }

    public interface OnSymbologyListener {
        void onSymbologyEnabled(ReaderDevice reader, Symbology symbology, Boolean enabled, Throwable e);
    }

    public interface OnLightsListener {
        void onLightsOnCompleted(ReaderDevice reader, Boolean on, Throwable e);
    }

    public interface OnResetConfigListener {
        void onResetConfigCompleted(ReaderDevice reader, Throwable e);
    }
    //endregion

    //region Public static methods
    public static ReaderDevice getMXDevice(Context context) {
        return new MXReaderDevice(context);
    }

    /**
     * Factory for the phone-camera implementation; the arguments are passed through unchanged to
     * its constructor.
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer) {
        return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, previewContainer);
    }
    //endregion

    //region Public methods, properties
    public void setReaderDeviceListener(ReaderDeviceListener readerDeviceListener) {
        // Only one reader listener is kept, so a later call replaces the earlier one; null turns
        // notifications off because every use checks for null.
        this.readerDeviceListener = readerDeviceListener;
    }

    public abstract Availability getAvailability();
    public abstract boolean startAvailabilityListening();
    public abstract void stopAvailabilityListening();

    /**
     * Adds or removes IMAGE from the result types, which rebuilds the result collector through
     * setDMSResultTypes.
     */
    public void enableImage(boolean enable) {
        enableResultType(ResultType.IMAGE, enable);
    }

    public void enableImageGraphics(boolean enable) {
        enableResultType(ResultType.IMAGE_GRAPHICS, enable);
    }

    /**
     * Delegates to dms, so this throws if initDMS has not run yet.
     */
    public ConnectionState getConnectionState() {
        return dms.getConnectionState();
    }

    /**
     * The completion listener is one-shot: onConnected or onConnectionError invokes it and then
     * clears it. Calling connect again before that happens replaces the pending listener.
     */
    public void connect(OnConnectionCompletedListener listener) {
        connectionCompletedListener = listener;
        // The state is captured before connectImpl so that a change made synchronously by
        // connectImpl can be reported at once. Later changes arrive through the DataManSystem
        // callbacks.
        ConnectionState cs = getConnectionState();

        connectImpl();

        if (getConnectionState() != cs && readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    public void disconnect() {
        // Uses the same before-and-after comparison as connect, so listeners hear only about a
        // state change that happened during the disconnect call.
        ConnectionState cs = getConnectionState();

        dms.disconnect();

        if (getConnectionState() != cs && readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    public void startScanning() {
        // Sent without a response listener, so errors from TRIGGER ON and TRIGGER OFF are not
        // reported to the caller.
        dms.sendCommand("TRIGGER ON");
    }

    public void stopScanning() {
        dms.sendCommand("TRIGGER OFF");
    }

    public void beep() {
        dms.sendCommand("BEEP 1 1");
    }

    public void getDeviceBatteryLevel(final OnDeviceBatteryLevelListener listener) {
        dms.sendCommand("GET BATTERY.CHARGE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                if (listener != null) {
                    // Stays 0 when the payload is null or not a whole number. For example, "85"
                    // becomes 85, but "abc" throws inside the try, the exception is swallowed, and
                    // the listener gets 0 together with response.getError().
                    int batteryLevel = 0;
                    try {
                        if (response.getPayLoad() != null)
                            batteryLevel = Integer.valueOf(response.getPayLoad());
                    } catch (Exception e) {

                    }

                    listener.onDeviceBatteryLevelReceived(ReaderDevice.this, batteryLevel, response.getError());
                }
            }
        });
    }

    /**
     * Builds commands such as "SET SYMBOL.QR ON" for QR with enable true. The listener later
     * receives the requested value, not a value read back from the device.
     */
    public void setSymbologyEnabled(final Symbology symbology, final boolean enable, final OnSymbologyListener listener) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("SET ");
        cmd.append(symbology.getDMCC());
        cmd.append(enable ? " ON" : " OFF");

        // The listener receives self.get(), which is null if this device has been garbage
        // collected before the response arrives.
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        dms.sendCommand(cmd.toString(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                if (listener != null) {
                    listener.onSymbologyEnabled(self.get(), symbology, enable, response.getError());
                }
            }
        });
    }

    public void isSymbologyEnabled(final Symbology symbology, final OnSymbologyListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        dms.sendCommand("GET " + symbology.getDMCC(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                if (listener != null) {
                    // True only when the payload is exactly "ON"; a null or different payload,
                    // including an error response, gives false.
                    boolean enabled = "ON".equals(response.getPayLoad());
                    listener.onSymbologyEnabled(self.get(), symbology, enabled, response.getError());
                }
            }
        });
    }

    public void setLightsOn(final boolean on, final OnLightsListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        // The command text comes from getLightCommand so a subclass can override it; the default
        // builds "SET LIGHT.INTERNAL-ENABLE ON" or "... OFF".
        dms.sendCommand(getLightCommand().setAll(on), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                if (listener != null) {
                    listener.onLightsOnCompleted(self.get(), on, response.getError());
                }
            }
        });
    }

    public void isLightsOn(final OnLightsListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        // The same LightCommand instance both builds the request and interprets the response, so
        // the request and the parsing logic stay in step.
        final LightCommand lightCommand = getLightCommand();
        dms.sendCommand(lightCommand.get(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                if (listener != null) {
                    // Stays null when the response carries an error, which tells the listener that
                    // the light state is unknown rather than off.
                    Boolean lightsOn = null;
                    if (response.getError() == null)
                        lightsOn = lightCommand.isOn(response);
                    listener.onLightsOnCompleted(self.get(), lightsOn, response.getError());
                }
            }
        });
    }

    public void resetConfig(final OnResetConfigListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        // Sends CONFIG.DEFAULT; the listener receives only the error, or null if the command
        // succeeded.
        dms.sendCommand("CONFIG.DEFAULT", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                if (listener != null) {
                    listener.onResetConfigCompleted(self.get(), response.getError());
                }
            }
        });
    }
    //endregion

    //region Other methods, properties
    public DataManSystem getDataManSystem() {
        return dms;
    }

    protected abstract void connectImpl();

    /**
     * Must run before any public method because they all dereference dms. It resets the result
     * types to READ_XML alone, discarding any image options set earlier, and creates the first
     * ResultCollector.
     */
    protected void initDMS(DataManSystem dms) {
        dms.setOnConnectedListener(this);
        dms.setOnDisconnectedListener(this);
        dms.setOnConnectionErrorListener(this);

        this.dms = dms;

        setDMSResultTypes(EnumSet.of(ResultType.READ_XML));
    }

    /**
     * Builds the light commands and interprets their responses, so a subclass can supply
     * device-specific light parameters by overriding getLightCommand.
     */
    protected interface LightCommand {
        String set(boolean[] lights);
        String setAll(boolean on);
        String get();
        boolean isOn(DmccResponse response);
    }

    private static class DefaultLightCommand implements LightCommand {
        @Override
        public String set(boolean[] lights) {
            return null;
        }

        @Override
        public String setAll(boolean on) {
            return "SET LIGHT.INTERNAL-ENABLE " + (on ? "ON" : "OFF");
        }

        @Override
        public String get() {
            return "GET LIGHT.INTERNAL-ENABLE";
        }

        @Override
        public boolean isOn(DmccResponse response) {
            return "ON".equals(response.getPayLoad());
        }
    }

    /**
     * Returns a new instance on every call; the default holds no state, so the instances are
     * interchangeable.
     */
    protected LightCommand getLightCommand() {
        return new DefaultLightCommand();
    }
    //endregion

    //region Protected members
    protected DataManSystem dms;
    /**
     * Set from the payload of GET DEVICE.TYPE after each connection; null until the first response
     * arrives.
     */
    protected String deviceType;
    protected ReaderDeviceListener readerDeviceListener;
    //endregion

    //region Private members
    private Handler handler = new Handler();
    private OnConnectionCompletedListener connectionCompletedListener;
    private ResultCollector resultCollector;
    /**
     * One single-thread executor is passed to every ResultCollector, so successive collectors
     * share the same worker thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    //endregion

    //region Private methods
    ReaderDevice() {}
    /**
     * Edits the set returned by dms.getResultTypes and pushes it back. Enabling a type that is
     * already present does nothing, but disabling always rebuilds the collector, even when the
     * type was absent.
     */
    private void enableResultType(ResultType rt, boolean enable) {
        EnumSet<ResultType> resultTypes = dms.getResultTypes();
        if (enable) {
            if (!resultTypes.contains(rt)) {
                resultTypes.add(rt);
                setDMSResultTypes(resultTypes);
            }
        } else {
            resultTypes.remove(rt);
            setDMSResultTypes(resultTypes);
        }
    }

    /**
     * The old collector is released before a new one is created, so only one collector reports
     * results at a time. The types are applied to dms first, and the new collector is then built
     * with the same set.
     */
    private void setDMSResultTypes(EnumSet<ResultType> resultTypes) {
        if (resultCollector != null)
            resultCollector.release();

        dms.setResultTypes(resultTypes);

        resultCollector = new ResultCollector(dms, resultTypes, executor);
        resultCollector.setResultCollectorListener(this);
    }
    //endregion

    //region Implementation of DataManSystem.OnConnectedListener interface
    @Override
    public void onConnected(DataManSystem dataManSystem) {
        // Completion is reported only after the DEVICE.TYPE response arrives, so deviceType is
        // already set when the listeners run. The completion listener is cleared after use so it
        // fires once per connect call.
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        dataManSystem.sendCommand("GET DEVICE.TYPE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                deviceType = response.getPayLoad();

                if (connectionCompletedListener != null) {
                    connectionCompletedListener.onConnectionCompleted(self.get(), null);
                    connectionCompletedListener = null;
                }

                if (readerDeviceListener != null) {
                    readerDeviceListener.onConnectionStateChanged(self.get());
                }
            }
        });
    }
    //endregion

    //region Implementation of DataManSystem.OnDisconnectedListener interface
    @Override
    public void onDisconnected(DataManSystem dataManSystem) {
        if (readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }
    //endregion

    //region Implementation of DataManSystem.OnConnectionErrorListener interface
    @Override
    public void onConnectionError(DataManSystem dataManSystem, Exception e) {
        // On failure the pending completion listener receives the exception and is then cleared,
        // so a later onConnected does not invoke it again.
        if (connectionCompletedListener != null) {
            connectionCompletedListener.onConnectionCompleted(this, e);
            connectionCompletedListener = null;
        }

        if (readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }
    //endregion

    //region Implementation of ResultCollector.ResultCollectorListener interface
    @Override
    public void onComplexResultArrived(ComplexResult complexResult) {
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        // Parsing runs on the collector's calling thread even when no listener is set; only
        // delivery to the listener is posted to the handler.
        final ReadResults rrs = new ReadResultsParser().parse(complexResult);
        if (readerDeviceListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    readerDeviceListener.onReadResultReceived(self.get(), rrs);
                }
            });
        }
    }

    @Override
    public void onSimpleResultDropped(SimpleResult simpleResult) {

    }

    //endregion
}
