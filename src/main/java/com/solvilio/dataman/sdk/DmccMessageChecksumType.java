package com.solvilio.dataman.sdk;

/**
 * The digit right after the header bars: 0 for no checksum, 1 for an XOR checksum byte just
 * before the footer.
 */
enum DmccMessageChecksumType {
    NoChecksum,
    XorAtFooter
}
