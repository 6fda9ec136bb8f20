/*
 * Builds a MINA demultiplexing codec that decodes incoming requests and encodes outgoing
 * MegaResponseImpl messages. One byte-order flag is applied to both sides, so reads and writes on
 * a connection agree. The no-argument constructor defaults to big-endian.
 */
package com.evdavan.commons.megaprotocol.v257.server;

import com.evdavan.commons.megaprotocol.v257.server.impl.MegaResponseImpl;
import com.evdavan.commons.megaprotocol.v257.server.impl.RequestDecoder;
import com.evdavan.commons.megaprotocol.v257.server.impl.ResponseEncoder;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Mega 2.5/7 消息解码工厂
 */
public class MegaProtocols extends DemuxingProtocolCodecFactory {
    public MegaProtocols(){
        this(true);
    }

    /**
     * The decoder is tried on every inbound frame; the encoder is registered against
     * MegaResponseImpl, so responses are the only outbound type this factory configures.
     */
    public MegaProtocols(boolean bigEndian){
        RequestDecoder decoder = new RequestDecoder();
        decoder.setBigEndian(bigEndian);
        addMessageDecoder(decoder);

        ResponseEncoder encoder = new ResponseEncoder();
        encoder.setBigEndian(bigEndian);
        addMessageEncoder(MegaResponseImpl.class, encoder);
    }
}
