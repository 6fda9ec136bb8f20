/*
 * Codec factory preset to little-endian byte order for both decoding requests and encoding
 * responses.
 */
package com.evdavan.commons.megaprotocol.v257.server;

/**
 * Mega 2.5/7 消息解码工厂,小字节序版本
 */
public class LitterEndianMegaProtocols extends MegaProtocols {
    public LitterEndianMegaProtocols(){
        super(false);
    }
}
