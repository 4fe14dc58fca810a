/*
 * Keeps one listener per kind of DataManSystem event and turns each raise call into a task posted
 * to one Handler. Setters write volatile fields and may be called from any thread. Each posted
 * task reads its field only when it runs on the handler's thread, so the listener that is set at
 * run time, not at raise time, gets the event. Event arguments are captured in final locals when
 * raise is called. No raise method calls a listener directly.
 */
package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * Holds the event listeners of a DataManSystem and raises its events. Every raise is posted to
 * the handler, where the listener set at that time is called, if there is one.
 */
class EventDispatcher {
	/**
	 * Every listener call happens on this handler's thread. Tasks posted from one thread run in
	 * the order they were posted, so events raised from one thread arrive in raise order.
	 */
	private final Handler mHandler;
	/**
	 * Volatile so that a listener set on another thread is seen by the handler thread without
	 * locking; the same holds for every listener field below. Null means the event is dropped when
	 * its task runs.
	 */
	private volatile DataManSystem.OnConnectedListener mOnConnectedListener;
	private volatile DataManSystem.OnConnectionErrorListener mOnConnectionErrorListener;
	private volatile DataManSystem.OnDisconnectedListener mOnDisconnectedListener;
	private volatile DataManSystem.OnBinaryDataTransferProgressListener mOnBinaryDataTransferProgressListener;
	private volatile DataManSystem.OnOffProtocolByteReceivedListener mOnOffProtocolByteReceivedListener;
	private volatile DataManSystem.OnReadStringArrivedListener mOnReadStringArrivedListener;
	private volatile DataManSystem.OnXmlResultArrivedListener mOnXmlResultArrivedListener;
	private volatile DataManSystem.OnXmlStatisticsArrivedListener mOnXmlStatisticsArrivedListener;
	private volatile DataManSystem.OnImageArrivedListener mOnImageArrivedListener;
	private volatile DataManSystem.OnImageGraphicsArrivedListener mOnImageGraphicsArrivedListener;
	private volatile DataManSystem.OnTrainingResultArrivedListener mOnTrainingResultArrivedListener;
	private volatile DataManSystem.OnCodeQualityDataArrivedListener mOnCodeQualityDataArrivedListener;
	private volatile DataManSystem.OnStatusEventArrivedListener mOnStatusEventArrivedListener;
	private volatile DataManSystem.OnSystemWentOnlineListener mOnSystemWentOnlineListener;
	private volatile DataManSystem.OnSystemWentOfflineListener mOnSystemWentOfflineListener;
	private volatile DataManSystem.OnHeartbeatResponseMissedListener mOnHeartbeatResponseMissedListener;

	/**
	 * The handler must not be null, since every raise method calls post on it unconditionally.
	 */
	EventDispatcher(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Passing null clears the listener, and events already posted but not yet run are then
	 * dropped. Every setter here follows this rule.
	 */
	void setOnConnectedListener(DataManSystem.OnConnectedListener listener) {
		mOnConnectedListener = listener;
	}

	void setOnConnectionErrorListener(DataManSystem.OnConnectionErrorListener listener) {
		mOnConnectionErrorListener = listener;
	}

	void setOnDisconnectedListener(DataManSystem.OnDisconnectedListener listener) {
		mOnDisconnectedListener = listener;
	}

	void setOnBinaryDataTransferProgressListener(DataManSystem.OnBinaryDataTransferProgressListener listener) {
		mOnBinaryDataTransferProgressListener = listener;
	}

	void setOnOffProtocolByteReceivedListener(DataManSystem.OnOffProtocolByteReceivedListener listener) {
		mOnOffProtocolByteReceivedListener = listener;
	}

	void setOnReadStringArrivedListener(DataManSystem.OnReadStringArrivedListener listener) {
		mOnReadStringArrivedListener = listener;
	}

	void setOnXmlResultArrivedListener(DataManSystem.OnXmlResultArrivedListener listener) {
		mOnXmlResultArrivedListener = listener;
	}

	void setOnXmlStatisticsArrivedListener(DataManSystem.OnXmlStatisticsArrivedListener listener) {
		mOnXmlStatisticsArrivedListener = listener;
	}

	void setOnImageArrivedListener(DataManSystem.OnImageArrivedListener listener) {
		mOnImageArrivedListener = listener;
	}

	void setOnImageGraphicsArrivedListener(DataManSystem.OnImageGraphicsArrivedListener listener) {
		mOnImageGraphicsArrivedListener = listener;
	}

	void setOnTrainingResultArrivedListener(DataManSystem.OnTrainingResultArrivedListener listener) {
		mOnTrainingResultArrivedListener = listener;
	}

	void setOnCodeQualityDataArrivedListener(DataManSystem.OnCodeQualityDataArrivedListener listener) {
		mOnCodeQualityDataArrivedListener = listener;
	}

	void setOnStatusEventArrivedListener(DataManSystem.OnStatusEventArrivedListener listener) {
		mOnStatusEventArrivedListener = listener;
	}

	void setOnSystemWentOnlineListener(DataManSystem.OnSystemWentOnlineListener listener) {
		mOnSystemWentOnlineListener = listener;
	}

	void setOnSystemWentOfflineListener(DataManSystem.OnSystemWentOfflineListener listener) {
		mOnSystemWentOfflineListener = listener;
	}

	void setOnHeartbeatResponseMissedListener(DataManSystem.OnHeartbeatResponseMissedListener listener) {
		mOnHeartbeatResponseMissedListener = listener;
	}

	/**
	 * A task is posted even when no listener is set, because the null check is made inside the
	 * task. A listener set after this call, but before the task runs, still gets the event.
	 */
	void raiseConnectedEvent(final DataManSystem dms) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Reading the field once into a local makes the null check and the call use the
				// same listener, even if another thread clears the field between them.
				DataManSystem.OnConnectedListener listener = mOnConnectedListener;
				if (listener != null)
					listener.onConnected(dms);
			}
		});
	}

	/**
	 * The listener receives the same Exception instance that was passed in.
	 */
	void raiseConnectionErrorEvent(final DataManSystem dms, final Exception error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnConnectionErrorListener listener = mOnConnectionErrorListener;
				if (listener != null)
					listener.onConnectionError(dms, error);
			}
		});
	}

	void raiseDisconnectedEvent(final DataManSystem dms) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnDisconnectedListener listener = mOnDisconnectedListener;
				if (listener != null)
					listener.onDisconnected(dms);
			}
		});
	}

	/**
	 * Both counts are captured when raise is called, so each posted task reports the progress at
	 * that moment, even if the transfer has moved on by the time it runs.
	 */
	void raiseBinaryDataTransferProgressEvent(final DataManSystem dms, final TransferDirection direction, final int totalBytesToSend, final int bytesSentSoFar) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnBinaryDataTransferProgressListener listener = mOnBinaryDataTransferProgressListener;
				if (listener != null)
					listener.onBinaryDataTransferProgress(dms, direction, totalBytesToSend, bytesSentSoFar);
			}
		});
	}

	/**
	 * One task is posted per byte, so a run of n off-protocol bytes queues n tasks on the handler.
	 */
	void raiseOffProtocolByteReceivedEvent(final DataManSystem dms, final byte offProtocolByte) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnOffProtocolByteReceivedListener listener = mOnOffProtocolByteReceivedListener;
				if (listener != null)
					listener.onOffProtocolByteReceived(dms, offProtocolByte);
			}
		});
	}

	/**
	 * The result id is forwarded unchanged. Read string, XML result, image and image graphics
	 * events carry one; the other arrival events do not.
	 */
	void raiseReadStringArrivedEvent(final DataManSystem dms, final int resultId, final String readString) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnReadStringArrivedListener listener = mOnReadStringArrivedListener;
				if (listener != null)
					listener.onReadStringArrived(dms, resultId, readString);
			}
		});
	}

	void raiseXmlResultArrivedEvent(final DataManSystem dms, final int resultId, final String xml) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnXmlResultArrivedListener listener = mOnXmlResultArrivedListener;
				if (listener != null)
					listener.onXmlResultArrived(dms, resultId, xml);
			}
		});
	}

	void raiseXmlStatisticsArrivedEvent(final DataManSystem dms, final String xml) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnXmlStatisticsArrivedListener listener = mOnXmlStatisticsArrivedListener;
				if (listener != null)
					listener.onXmlStatisticsArrived(dms, xml);
			}
		});
	}

	/**
	 * The listener gets the same Bitmap reference that was passed in, with no copy made here.
	 */
	void raiseImageArrivedEvent(final DataManSystem dms, final int resultId, final Bitmap image) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnImageArrivedListener listener = mOnImageArrivedListener;
				if (listener != null)
					listener.onImageArrived(dms, resultId, image);
			}
		});
	}

	void raiseImageGraphicsArrivedEvent(final DataManSystem dms, final int resultId, final String xml) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnImageGraphicsArrivedListener listener = mOnImageGraphicsArrivedListener;
				if (listener != null)
					listener.onImageGraphicsArrived(dms, resultId, xml);
			}
		});
	}

	void raiseTrainingResultArrivedEvent(final DataManSystem dms, final String result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnTrainingResultArrivedListener listener = mOnTrainingResultArrivedListener;
				if (listener != null)
					listener.onTrainingResultArrived(dms, result);
			}
		});
	}

	void raiseCodeQualityDataArrivedEvent(final DataManSystem dms, final String data) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnCodeQualityDataArrivedListener listener = mOnCodeQualityDataArrivedListener;
				if (listener != null)
					listener.onCodeQualityDataArrived(dms, data);
			}
		});
	}

	void raiseStatusEventArrivedEvent(final DataManSystem dms, final String xml) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnStatusEventArrivedListener listener = mOnStatusEventArrivedListener;
				if (listener != null)
					listener.onStatusEventArrived(dms, xml);
			}
		});
	}

	/**
	 * Online and offline have separate listeners, and nothing in this class makes their events
	 * alternate.
	 */
	void raiseSystemWentOnlineEvent(final DataManSystem dms) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnSystemWentOnlineListener listener = mOnSystemWentOnlineListener;
				if (listener != null)
					listener.onSystemWentOnline(dms);
			}
		});
	}

	void raiseSystemWentOfflineEvent(final DataManSystem dms) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnSystemWentOfflineListener listener = mOnSystemWentOfflineListener;
				if (listener != null)
					listener.onSystemWentOffline(dms);
			}
		});
	}

	/**
	 * The boolean returned by post is ignored, here as in every raise method, so an event posted
	 * after the handler's looper has quit is lost without notice.
	 */
	void raiseHeartbeatResponseMissedEvent(final DataManSystem dms) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManSystem.OnHeartbeatResponseMissedListener listener = mOnHeartbeatResponseMissedListener;
				if (listener != null)
					listener.onHeartbeatResponseMissed(dms);
			}
		});
	}
}
