package com.solvilio.dataman.sdk;

/**
 * The ";1" or ";0" flag of a command header: whether the sender asks for a status response.
 */
enum DmccMessageStatusCodeRequestType {
    Unknown,
    Send,
    DoNotSend
}
