package com.solvilio.dataman.sdk;

/**
 * Kind of a parsed DMCC frame: a command ("||...>") or a response ("||...[status]").
 */
enum DmccMessageType {
    Unknown,
    Command,
    Response
}
