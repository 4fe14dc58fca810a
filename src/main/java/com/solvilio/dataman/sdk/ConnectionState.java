package com.solvilio.dataman.sdk;

/**
 * Connection state of a DataMan system or connector.
 */
public enum ConnectionState {
	Disconnected,
	Connecting,
	Connected,
	Disconnecting
}
