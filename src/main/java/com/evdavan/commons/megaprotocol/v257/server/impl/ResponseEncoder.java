/*
 * Writes a response frame after the base encoder's version int: body length, id, sequence and
 * status as ints, then the body bytes, matching what ResponseDecoder reads.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

import com.evdavan.commons.megaprotocol.v257.server.base.AbstractMessageEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class ResponseEncoder extends AbstractMessageEncoder<MegaResponseImpl> {

    public ResponseEncoder() {
        super(Constants.VERSION_257);
    }

    protected void encodeMessage(IoSession session, MegaResponseImpl message, IoBuffer out) {
        // Fetched once, so the error-message, stream or direct-bytes choice is resolved a single
        // time and the length field and body bytes always agree.
        byte[] contentBytes = message.getContentBytes();

        out.putInt(contentBytes == null ? 0 : contentBytes.length);// rsp.msg_length
        out.putInt(message.getMessageId()); // rsp.msg_id
        out.putInt(message.getSequence());  // rsp.msg_sn
        out.putInt(message.getStatus());  //rsp.msg_status
        if (contentBytes != null)
            out.put(contentBytes); //rsp.body
    }

    public void dispose() throws Exception {

    }
}
