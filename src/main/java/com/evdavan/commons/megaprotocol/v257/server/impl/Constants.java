/*
 * Frame constants for this protocol. The header sizes count the version int, giving 80 bytes for a
 * request and 20 for a response.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

/**
 * Mega 2.5/7 常量
 */
class Constants {
    public final static int VERSION_257 = 0x0101;

    /**
     * Four ints (version, body length, id, sequence) plus two 32-byte ids: 16 + 32 + 32 = 80.
     */
    public final static int P257_REQUEST_HEADER_LEN = 4 * 4 + 32 + 32;
    public final static int P257_RESPONSE_HEADER_LEN = 4 * 5;

    private Constants() {

    }
}
