/*
 * Holds the size of the leading version int that the base decoder checks before anything else.
 */
package com.evdavan.commons.megaprotocol.v257.server.base;

/**
 * 基本常量
 */
class Constants {
    /**
     * 请求/响应的版本号的字节数
     */
    public final static int VERSION_LEN = 4;

    private Constants() {

    }
}
