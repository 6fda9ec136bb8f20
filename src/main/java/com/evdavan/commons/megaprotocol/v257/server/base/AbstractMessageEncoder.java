/*
 * Base for encoders that frame each message as a 4-byte version int followed by whatever
 * encodeMessage appends, all in the configured byte order. A fresh buffer is built per message and
 * handed to the output in one write.
 */
package com.evdavan.commons.megaprotocol.v257.server.base;

import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * 基本消息编码抽象类
 */
public abstract class AbstractMessageEncoder<T extends AbstractMessage> implements MessageEncoder<T> {
    private boolean bigEndian = true;
    private final int version;

    protected AbstractMessageEncoder(int version) {
        this.version = version;
    }

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    public void encode(IoSession session, T message, ProtocolEncoderOutput out) throws Exception {
        IoBuffer buf = IoBuffer.allocate(256);
        if (bigEndian)
            buf.order(ByteOrder.BIG_ENDIAN);
        else
            buf.order(ByteOrder.LITTLE_ENDIAN);

        // Auto-expand lets subclasses write past the initial 256 bytes, for example an 80-byte
        // request header followed by a large body.
        buf.setAutoExpand(true);
        buf.putInt(version);
        encodeMessage(session, message, buf);
        // Flip sets the limit to the bytes written and the position to zero, so the output sends
        // exactly the encoded frame.
        buf.flip();
        out.write(buf);
    }

    protected abstract void encodeMessage(IoSession session, T message, IoBuffer out);
}
