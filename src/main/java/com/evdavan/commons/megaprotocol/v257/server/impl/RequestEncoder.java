/*
 * Writes a request frame in the layout that RequestDecoder reads: body length, id, sequence, two
 * fixed 32-byte ids, then the body. The version int is written first by the base encoder.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

import com.evdavan.commons.megaprotocol.v257.server.base.AbstractMessageEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class RequestEncoder<T extends MegaRequestImpl> extends AbstractMessageEncoder<T> {
    public RequestEncoder() {
        super(Constants.VERSION_257);
    }

    protected void encodeMessage(IoSession session, T message, IoBuffer out) {
        byte[] contentBytes = message.getContentBytes();
        // A null body is written as length 0 and no body bytes follow, so the length field always
        // matches what is sent.
        out.putInt(contentBytes == null ? 0 : contentBytes.length); // req.msg_length
        out.putInt(message.getMessageId());                 // req.msg_id
        out.putInt(message.getSequence());                  // req.msg_sn
        String sourceId = message.getSourceId();            // req.msg_sysid_src
        // Each char is cast to its low 8 bits. Ids longer than 32 chars are cut at 32, and shorter
        // ones are zero-padded, e.g. "ab" becomes 'a','b' and 30 zero bytes.
        for (int i = 0; i < 32; i++) {
            if (sourceId != null && i < sourceId.length())
                out.put((byte) sourceId.charAt(i));
            else
                out.put((byte) 0);
        }
        String destId = message.getDestId();                // req.msg_sysid_dest
        for (int i = 0; i < 32; i++) {
            if (destId != null && i < destId.length())
                out.put((byte) destId.charAt(i));
            else
                out.put((byte) 0);
        }

        if (contentBytes != null)
            out.put(contentBytes);// req.body
    }

    public void dispose() throws Exception {

    }
}
