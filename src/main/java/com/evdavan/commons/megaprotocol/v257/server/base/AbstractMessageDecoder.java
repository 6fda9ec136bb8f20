/*
 * Base for demux decoders that recognise a frame by its leading 4-byte version int. decodable sets
 * the buffer's byte order, then compares the first int with the version given to the constructor.
 * decode delegates to the subclass's decodeMessage and treats a null result as a need for more
 * data, so subclasses keep any partial state themselves. setBigEndian should be called before
 * decoding starts, because the order is applied on each decodable call.
 */
package com.evdavan.commons.megaprotocol.v257.server.base;

import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * 基本消息解码抽象类
 */
public abstract class AbstractMessageDecoder implements MessageDecoder {
    private boolean bigEndian = true;
    private final int version;

    protected AbstractMessageDecoder(int version) {
        this.version = version;
    }

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /**
     * The order is set on the buffer object itself, so later reads from that same buffer use it
     * too. Fewer than VERSION_LEN bytes yields NEED_DATA, and any first int other than the version
     * yields NOT_OK.
     */
    public MessageDecoderResult decodable(IoSession session, IoBuffer in) {
        if (bigEndian)
            in.order(ByteOrder.BIG_ENDIAN);
        else
            in.order(ByteOrder.LITTLE_ENDIAN);

        if (in.remaining() < Constants.VERSION_LEN)
            return MessageDecoderResult.NEED_DATA;

        if (version == in.getInt()) {
            return MessageDecoderResult.OK;
        } else {
            return MessageDecoderResult.NOT_OK;
        }
    }

    public MessageDecoderResult decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        AbstractMessage message = decodeMessage(session, in);
        // Null means the frame is not complete yet; nothing is written to the output until a whole
        // message is built.
        if (message == null)
            return MessageDecoderResult.NEED_DATA;

        out.write(message);
        return MessageDecoderResult.OK;
    }

    protected abstract AbstractMessage decodeMessage(IoSession session, IoBuffer in);
}
