/*
 * Connects to an external app's service over Android Messenger IPC and exposes it as a byte stream
 * through the connector base class hooks. connectImpl starts and binds the service and then waits
 * on connectLock. onServiceConnected registers a reply Messenger, and MessageHandler later reports
 * CONNECTED or CONNECTION_FAILED, which wakes that wait. Incoming DATA messages are appended to
 * readBuffer and wake readImpl through readLock, and readImpl drains the bytes from readBufferPos.
 * terminate() marks the stream ended by setting readBufferPos to -1 and wakes both waits, and
 * connectImpl must run again to reset that marker.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.dataman.sdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Connector based on SystemConnectorBase that binds to the "MXConnect" service
 * of the MXConnect app and exchanges data with it over IPC messages.
 */
class MXConnectServiceConnector extends SystemConnectorBase {
    /** The timeout for connection. */
    private static final int DEFAULT_CONNECT_TIMEOUT = 15000;
    /** Max buffer size. */
    private static final int MAX_BUF_SIZE = 65536;

    /**
     * Message codes and bundle keys for both directions: 100, 101, 102 and 103 are sent to the
     * service, and 102, 1001, 1002 and 1005 are handled by MessageHandler.
     */
    interface ServiceConstants {
        String EXTRA_FULL_DISCONNECT = "full_disconnect";
        String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        String EXTRA_DATA = "data";
        String EXTRA_BATTERY_PERCENTAGE = "battery_percentage";
        String EXTRA_ERROR_MESSAGE = "errorMessage";
        int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        int MESSAGE_ID_DISCONNECT = 101;
        int MESSAGE_ID_CONNECTED = 1001;
        int MESSAGE_ID_DISCONNECTED = 1002;
        int MESSAGE_ID_ISCONNECTED = 1004;
        int MESSAGE_ID_CONNECTION_FAILED = 1005;
        int MESSAGE_ID_DATA = 102;
        int MESSAGE_ID_BATTERY_UPDATE = 103;
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every outgoing message goes
     * through it.
     */
    private Messenger mServiceMessenger;
    /**
     * Passed as replyTo so the service can send its replies to this connector's MessageHandler.
     */
    private Messenger mClientMessenger;
    /** Lockers. */
    private final Object connectLock = new Object();
    private final Object readLock = new Object();

    /** Whether the service is bound and whether the device is connected. */
    private boolean isBound = false;
    /**
     * Written by MessageHandler and terminate() and read by connectImpl outside connectLock, so it
     * needs volatile visibility.
     */
    private volatile boolean connected = false;
    private Context context;
    /**
     * Holds received bytes not yet read, and also serves as the lock for itself and readBufferPos;
     * MAX_BUF_SIZE is only its starting capacity, since the stream grows as needed.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream(MAX_BUF_SIZE);
    /**
     * Index of the next unread byte in readBuffer, or -1 once terminate() has ended the stream.
     */
    private int readBufferPos = 0;
    /**
     * Sent in the DISCONNECT bundle under EXTRA_FULL_DISCONNECT.
     */
    private boolean fullDisconnect = false;

    /**
     * Constructor.
     * @param context Android application context.
     * @param fullDisconnect Value sent to the service on disconnect.
     */
    MXConnectServiceConnector(Context context, boolean fullDisconnect) {
        this.context = context;
        this.fullDisconnect = fullDisconnect;
    }

    @Override
    protected int connectImpl(int timeout) throws Exception {
        long start = System.currentTimeMillis();
        log("MXConnectServiceConnector.connectImpl", "timeout=" + timeout);
        // A timeout of 0 means the 15000 ms default.
        timeout = (0 == timeout ? DEFAULT_CONNECT_TIMEOUT : timeout);
        // Clears the -1 end marker left by an earlier terminate() and drops stale bytes, so reads
        // after a reconnect start empty.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        try {
            ComponentName componentName = new ComponentName(
                    "com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");

            Intent intent = new Intent();
            intent.setComponent(componentName);

            ComponentName result = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = context.startForegroundService(intent);
            } else {
                result = context.startService(intent);
            }

            // A null ComponentName means no service matched the component, so binding is not
            // attempted.
            if (null == result) {
                throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
            }
            // The bind only queues onServiceConnected, and CONNECTED comes later through
            // MessageHandler, so the code below has to wait for it.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            log("MXConnectServiceConnector.connectImpl", "Service bound");

            // Wait connection timeout.
            synchronized (connectLock) {
                // The flag is checked under connectLock because the handler sets it under the same
                // lock before notifying; a CONNECTED message that arrives before this point is
                // therefore not missed. The single wait ends on CONNECTED, CONNECTION_FAILED,
                // terminate(), the timeout or a spurious wakeup.
                if (!connected) {
                    connectLock.wait(timeout);
                }
            }
            // A wakeup without CONNECTED (failure message, terminate, or timeout) lands here.
            if (!connected) {
                log("MXConnectServiceConnector.connectImpl",
                        "Connection has failed: The device might be busy or offline.");
                throw new MXConnectException("The device might be busy or offline.");
            }
        } catch (InterruptedException e) {
            // An interrupted wait is a failed attempt; the finally block unbinds.
            log("connectImpl", "Interrupted: " + e.getMessage());
            throw new MXConnectException("Interrupted while connecting via MX Connect.");
        } catch (MXConnectException mxex) {
            // Rethrown as is so that the specific messages above are not replaced by the generic
            // one below.
            throw mxex;
        } catch (Exception e) {
            throw new MXConnectException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        } finally {
            // Every failed attempt, including a bind that never saw CONNECTED, is unbound here.
            if (!connected) {
                unbindService();
            }
        }

        // Returns the elapsed milliseconds; for example, a start at 1000 and CONNECTED seen at
        // 1350 returns 350.
        return (int)(System.currentTimeMillis() - start);
    }

    @Override
    protected void disconnectImpl() throws Exception {
        // When not bound there is no service Messenger to send through, so nothing is sent and
        // terminate() is not called.
        if (false == isBound) {
            return;
        }
        log("MXConnectServiceConnector.disconnectImpl", "");

        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_DISCONNECT, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
        bundle.putBoolean(ServiceConstants.EXTRA_FULL_DISCONNECT, fullDisconnect);
        msg.setData(bundle);
        try {
            // A send failure is rethrown as MXConnectException, but the finally block still runs
            // first.
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            throw new MXConnectException(e.getMessage());
        } finally {
            // Unbinds only while still connected; terminate() always runs so that blocked reads
            // return -1 and later reads end at once.
            if (true == connected) {
                unbindService();
            }
            terminate();
        }
    }

    @Override
    protected void writeImpl(byte[] buffer, int offset, int count) throws Exception {
        // Send write message.
        Bundle bundle = new Bundle();
        // The caller's array is sent without a copy when offset is 0 and count covers its whole
        // length. Otherwise the slice is copied; for example, length 10, offset 2 and count 5
        // copies indices 2 to 6.
        byte[] bytes = buffer;

        // Send the buffer, which will exactly fit.
        // Otherwise, make copy of part of buffer to send.
        if (offset > 0 || offset+count < buffer.length) {
            bytes = Arrays.copyOfRange(buffer, offset, offset+count);
        }

        bundle.putByteArray(ServiceConstants.EXTRA_DATA, bytes);
        try {
            sendMessageToServer(ServiceConstants.MESSAGE_ID_DATA, bundle);
        } catch (Exception exp) {
            // Any send failure reaches the caller as a plain IOException.
            throw new IOException("Failed to send IPC message");
        }

        // Adds a 1 ms pause after every message, and an interrupt here propagates to the caller as
        // InterruptedException.
        Thread.sleep(1);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int count) {
        return read(buffer, offset, count, 0);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int count, int timeout) {
        // A zero-length request returns 0 before the end marker is checked.
        if (0 == count) {
            return 0;
        }
        int readLen = 0;
        // The deadline is used only when timeout is positive; a timeout of 0 means waiting without
        // limit.
        long end = System.currentTimeMillis() + timeout;
        log("MXConnectServiceConnector.readImpl", "timeout=" + timeout);
        try {
            // The loop returns on data, on termination (-1), on interrupt, or with 0 once a
            // positive timeout has passed without data.
            for (;;) {
                synchronized (readBuffer) {
                    // The end marker set by terminate() reads as end of stream.
                    if (-1 == readBufferPos) {
                        return -1;
                    }

                    // Returns up to count bytes, or 0 when nothing is buffered.
                    readLen = feedBuffer(buffer, offset, count);
                    if (readLen > 0) {
                        log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                        return readLen;
                    }
                }

                synchronized (readLock) {
                    // Checked again under readLock: a DATA message or terminate() after the check
                    // above can notify only once this wait has begun, so its notify is not lost.
                    synchronized (readBuffer) {
                        // Data that arrived between the two locked sections is picked up on the
                        // next loop pass instead of by waiting.
                        if (readBuffer.size() != readBufferPos) {
                            continue;
                        }
                    }
                    // For example, with a timeout of 500 and 300 ms spent, it waits 200 ms; when
                    // left reaches 0 or below, it returns 0. Spurious wakeups simply repeat the
                    // loop.
                    long left = end - System.currentTimeMillis();
                    if (timeout > 0 && left <= 0) {
                        return 0;
                    }
                    readLock.wait(timeout > 0 ? left : 0);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt is reported like termination, as -1, and catching the exception clears
            // the thread's interrupt flag.
            return -1;
        }
    }

    /**
     * Best effort: a failed send is dropped without logging or error.
     */
    protected void sendBatteryStatusUpdateToMXConnect(int batteryPercentage) {
        // Send battery update message.

        Bundle bundle = new Bundle();
        bundle.putInt(ServiceConstants.EXTRA_BATTERY_PERCENTAGE, batteryPercentage);
        try {
            sendMessageToServer(ServiceConstants.MESSAGE_ID_BATTERY_UPDATE, bundle);
        } catch (Exception exp) {
        }
    }
    /**
     * Callers must hold the readBuffer lock. For example, with 10 bytes buffered, readBufferPos at
     * 4 and count 8, count is clipped to 6, bytes 4 to 9 are copied and the position reaches 10.
     * The buffer is then reset to 0, so it only grows while unread data is left. toByteArray
     * copies the whole buffer on each call.
     */
    private int feedBuffer(byte[] buffer, int offset, int count) {
        byte[] readbuf = readBuffer.toByteArray();
        if (readBufferPos + count > readbuf.length) {
            count = readbuf.length - readBufferPos;
        }
        System.arraycopy(readbuf, readBufferPos, buffer, offset, count);
        readBufferPos += count;
        if (readBufferPos >= readbuf.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }
        return count;
    }

    /**
     * Tells the service which package and reply Messenger to use; a failed send is only logged,
     * and connectImpl then fails once its timeout expires.
     */
    private void registerEventReceiver() {
        // Register MXConnect for message...
        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0,
                0);
        msg.replyTo = mClientMessenger;
        Bundle bundle = new Bundle();

        bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
        msg.setData(bundle);
        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * Android delivers these callbacks on the main thread, so calling connectImpl there blocks
     * them until its timeout expires.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the bound service of external application
            isBound = true;
            mServiceMessenger = new Messenger(service);
            // A new handler per binding; it is created on the main thread here, so its messages
            // are handled there too.
            mClientMessenger = new Messenger(new MessageHandler(MXConnectServiceConnector.this));
            registerEventReceiver();
        }

        public void onServiceDisconnected(ComponentName className) {
            // The service connection was lost unexpectedly.
            mServiceMessenger = null;
            isBound = false;
            // Wakes any blocked connect or read so that they fail instead of waiting for their
            // timeout.
            terminate();
        }
    };

    /**
     * Static and holding only a weak reference, so queued messages do not keep the connector
     * alive; once the connector is collected, messages are dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<MXConnectServiceConnector> weakConnector;

        public MessageHandler(MXConnectServiceConnector connector) {
            weakConnector = new WeakReference<MXConnectServiceConnector>(connector);
        }

        public void handleMessage(android.os.Message msg) {
            MXConnectServiceConnector connector = weakConnector.get();
            if (null == connector) {
                return;
            }

            switch (msg.what) {
                case ServiceConstants.MESSAGE_ID_DATA:
                    // Appended under the readBuffer lock; a missing array makes write throw, which
                    // is logged, and nothing is appended.
                    byte[] wrdata = msg.getData().getByteArray(ServiceConstants.EXTRA_DATA);
                    synchronized (connector.readBuffer) {
                        try {
                            connector.readBuffer.write(wrdata);
                        } catch (Exception e) {
                            connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + e.getMessage());
                        }
                    }
                    if (null != wrdata) {
                        connector.log("MXConnectServiceConnector.handleMessage", "Read data len: " + wrdata.length);
                    }
                    // Wakes one reader blocked in readImpl, which then re-checks the buffer.
                    synchronized (connector.readLock) {
                        connector.readLock.notify();
                    }
                    break;
                case ServiceConstants.MESSAGE_ID_CONNECTED:
                    // The flag is set under connectLock before notifying, which is the order the
                    // check in connectImpl relies on.
                    synchronized (connector.connectLock) {
                        connector.connected = true;
                        connector.connectLock.notify();
                    }
                    break;
                case ServiceConstants.MESSAGE_ID_DISCONNECTED:
                    connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
                    // A disconnect started by the service unbinds and ends the stream, like a
                    // local disconnect.
                    connector.unbindService();
                    connector.terminate();
                    break;
                case ServiceConstants.MESSAGE_ID_CONNECTION_FAILED:
                    connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");
                    synchronized (connector.connectLock) {
                        // Wakes connectImpl early so that it fails at once instead of waiting out
                        // the whole timeout.
                        connector.connected = false;
                        connector.connectLock.notify();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        // Cleared before the notifications so that a woken connectImpl sees the failure.
        connected = false;
        synchronized (readBuffer) {
            // Set under the buffer lock, so any readImpl pass that starts after this returns -1.
            readBufferPos = -1;
        }
        // Dispatch possible locked reads.
        synchronized (readLock) {
            readLock.notify();
        }
        // Dispatch possible locked connect.
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    /**
     * Exceptions from Context.unbindService, such as when it is not bound, are ignored, and
     * isBound is cleared in every case.
     */
    private void unbindService() {
        // Finally unbind the service.
        if (null != serviceConnection) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
            }
            log("unbindService", "Service unbound");
        }
        isBound = false;
    }

    /**
     * Sends without a replyTo, and the RemoteException is logged and then rethrown to the caller.
     */
    private void sendMessageToServer(int id, Bundle bundle) throws RemoteException {
        Message msg = Message.obtain(null, id);
        if (null != bundle) {
            msg.setData(bundle);
        }
        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            log("sendMessageToServer", "Failed to send message to remote " + e.getMessage());
            throw e;
        }
    }
}
