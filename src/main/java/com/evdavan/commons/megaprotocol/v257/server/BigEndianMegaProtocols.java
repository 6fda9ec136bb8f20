/*
 * Codec factory preset to big-endian byte order for both the request decoder and the response
 * encoder.
 */
package com.evdavan.commons.megaprotocol.v257.server;

/**
 * Mega 2.5/7 消息解码工厂,大字节序版本
 */
public class BigEndianMegaProtocols extends MegaProtocols {
    public BigEndianMegaProtocols(){
        super(true);
    }
}
