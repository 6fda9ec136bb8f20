/*
 * Decodes response frames the same way RequestDecoder handles requests: after the 20-byte header
 * is available, the header is parsed into a MegaResponseImpl kept in session attributes with the
 * body length until the body bytes arrive. The state is then cleared and the message returned.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

import com.evdavan.commons.megaprotocol.v257.server.base.AbstractMessage;
import com.evdavan.commons.megaprotocol.v257.server.base.AbstractMessageDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class ResponseDecoder extends AbstractMessageDecoder {

    /**
     * Keys are derived from this class's name, so they stay apart from the RequestDecoder's keys.
     */
    private static final String MESSAGE_ATTR_NAME =
            new StringBuilder(ResponseDecoder.class.getName()).append(".message").toString();
    private static final String MESSAGE_BODY_LEN_ATTR_NAME =
            new StringBuilder(ResponseDecoder.MESSAGE_ATTR_NAME).append(".bodylen").toString();

    public ResponseDecoder() {
        super(Constants.VERSION_257);
    }

    /**
     * A non-OK version result passes through unchanged. An OK result becomes NEED_DATA when the
     * remaining-byte test against the response header length fails.
     */
    public MessageDecoderResult decodable(IoSession session, IoBuffer in) {
        MessageDecoderResult result = super.decodable(session, in);
        if (result == MessageDecoderResult.OK &&
                in.remaining() + Constants.VERSION_257 < Constants.P257_RESPONSE_HEADER_LEN) {
            return MessageDecoderResult.NEED_DATA;
        }
        return result;
    }

    protected AbstractMessage decodeMessage(IoSession session, IoBuffer in) {
        MegaResponseImpl m = (MegaResponseImpl) session.getAttribute(MESSAGE_ATTR_NAME);
        // No pending message and fewer than 20 bytes means nothing is consumed yet.
        if (m == null && in.remaining() < Constants.P257_RESPONSE_HEADER_LEN) {
            return null;
        }
        if (m == null) {
            m = new MegaResponseImpl();
            in.getInt();//版本号
            // The body length read here is held in the session so that a later call waiting for
            // the body can still find it.
            session.setAttribute(MESSAGE_BODY_LEN_ATTR_NAME, in.getInt());
            // <rsp.msg_length>
            m.setMessageId(in.getInt());
            m.setSequence(in.getInt());
            m.setStatus(in.getInt());

            session.setAttribute(MESSAGE_ATTR_NAME, m);
        }

        int bodyLength = (Integer) session.getAttribute(MESSAGE_BODY_LEN_ATTR_NAME);
        if (bodyLength > 0) {
            if (in.remaining() < bodyLength) {
                return null;
            }
            byte[] content = new byte[bodyLength];
            in.get(content);
            // The response is freshly created and has no stream, so setContent with bytes cannot
            // throw here.
            m.setContent(content);
        }
        // Cleared only after a whole message is complete, so a frame that arrives in parts keeps
        // its header state between calls.
        session.removeAttribute(MESSAGE_BODY_LEN_ATTR_NAME);
        session.removeAttribute(MESSAGE_ATTR_NAME);

        return m;
    }

    /**
     * Does nothing; an incomplete response stays in the session attributes.
     */
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {

    }
}
