/*
 * Decodes request frames in several steps: once the 80-byte header is available it is parsed into
 * a new MegaRequestImpl. That message and its declared body length are kept in session attributes
 * until the body bytes arrive. The state is cleared when the message is returned, so the next
 * frame starts again from the header.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

import com.evdavan.commons.megaprotocol.v257.server.base.AbstractMessage;
import com.evdavan.commons.megaprotocol.v257.server.base.AbstractMessageDecoder;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RequestDecoder extends AbstractMessageDecoder {

    /**
     * Attribute keys are derived from the class name, so they cannot collide with the
     * ResponseDecoder's keys on the same session.
     */
    private static final String MESSAGE_ATTR_NAME =
            new StringBuilder(RequestDecoder.class.getName()).append(".message").toString();
    private static final String MESSAGE_BODY_LEN_ATTR_NAME =
            new StringBuilder(RequestDecoder.MESSAGE_ATTR_NAME).append(".bodylen").toString();

    public RequestDecoder() {
        super(Constants.VERSION_257);
    }

    /**
     * A NEED_DATA or NOT_OK result from the version check is passed through unchanged. An OK
     * result becomes NEED_DATA when the remaining-byte test against the header length fails.
     */
    public MessageDecoderResult decodable(IoSession session, IoBuffer in) {
        MessageDecoderResult result =  super.decodable(session, in);
        if (result == MessageDecoderResult.OK &&
                in.remaining() + Constants.VERSION_257 < Constants.P257_REQUEST_HEADER_LEN) {
            return MessageDecoderResult.NEED_DATA;
        }
        return result;
    }

    protected AbstractMessage decodeMessage(IoSession session, IoBuffer in) {
        MegaRequestImpl m = (MegaRequestImpl) session.getAttribute(MESSAGE_ATTR_NAME);
        // With no pending message, nothing is read until the whole header is buffered; returning
        // null leaves the buffer untouched.
        if (m == null && in.remaining() < Constants.P257_REQUEST_HEADER_LEN) {
            return null;
        }
        if (m == null) {
            m = new MegaRequestImpl();
            in.getInt();//版本号
            // The body length is kept in the session rather than in the message, so a later call
            // that is still waiting for the body can read it again.
            session.setAttribute(MESSAGE_BODY_LEN_ATTR_NAME, in.getInt());
            // <req.msg_body_length>
            m.setMessageId(in.getInt());
            m.setSequence(in.getInt());
            m.setRemoteAddress((InetSocketAddress) session.getRemoteAddress());
            // <req.msg_sysid_src>
            int len = 0;
            char[] chars = new char[32];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) in.get();
                if (chars[i] > 0)
                    len++;
            }
            m.setSourceId(new String(chars, 0, len));
            // <req.msg_sysid_dest>
            len = 0;
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) in.get();
                if (chars[i] > 0)
                    len++;
            }
            m.setDestId(new String(chars, 0, len));

            // Stored before the body check, so if the body is incomplete the next call skips the
            // header and waits only for the body.
            session.setAttribute(MESSAGE_ATTR_NAME, m);
        }

        int bodyLength = (Integer) session.getAttribute(MESSAGE_BODY_LEN_ATTR_NAME);
        // A length of zero or less reads no body, and the message keeps its empty content array.
        if (bodyLength > 0) {
            if (in.remaining() < bodyLength) {
                return null;
            }
            byte[] content = new byte[bodyLength];
            in.get(content);
            m.setContentBytes(content);
        }
        // Both attributes are cleared only after a full message, so a partly received frame
        // survives across calls.
        session.removeAttribute(MESSAGE_BODY_LEN_ATTR_NAME);
        session.removeAttribute(MESSAGE_ATTR_NAME);

        return m;
    }

    /**
     * Does nothing; a message still waiting for its body stays in the session attributes.
     */
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {

    }
}
