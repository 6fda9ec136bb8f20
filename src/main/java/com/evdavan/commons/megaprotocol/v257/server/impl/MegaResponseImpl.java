/*
 * In-memory response whose body can come from three sources: an error message, an output stream or
 * writer, or bytes set directly. getContentBytes resolves these each time it is called, with the
 * error message first, then the stream, then the direct bytes, and stores the result in
 * contentBytes. The encoder reads the body only through getContentBytes, so the length field it
 * writes always matches the bytes sent.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

import com.evdavan.commons.megaprotocol.v257.server.base.AbstractMessage;
import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class MegaResponseImpl extends AbstractMessage implements MegaServletResponse {

    private static final long serialVersionUID = 7371210248110219946L;
    private int messageId;
    private int sequence;
    private int status;
    private byte[] contentBytes = new byte[0];
    private Charset charset = Charset.defaultCharset();

    private ByteArrayOutputStream outputStream;
    private PrintWriter writer;
    /**
     * Once set through sendError, this replaces any other body at encoding time, encoded with the
     * current charset.
     */
    private String errorMessage;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void sendError(int status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    /**
     * Direct bytes are refused after a stream exists, because getContentBytes would overwrite them
     * with the stream's contents.
     */
    public void setContent(byte[] content) {
        if (this.outputStream != null) {
            throw new IllegalStateException("don't invoke setContentBytes after the outputStream/writer was create.");
        } else {
            this.contentBytes = content;
        }
    }

    /**
     * A null body is sent as empty. The string is encoded with the charset in effect at this call,
     * so setEncoding must come before it to take effect.
     */
    public void setContent(String body) {
        if (body == null)
            body = "";
        try {
            setContent(body.getBytes(charset.name()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    public String getEncoding() {
        return charset.name();
    }

    public synchronized OutputStream getOutputStream() {
        if (outputStream == null)
            outputStream = new ByteArrayOutputStream(1024);
        return outputStream;
    }

    /**
     * The writer is bound to the charset at its creation, and a later setEncoding does not change
     * it. Auto-flush covers println, and getContentBytes flushes whatever else is buffered.
     */
    public synchronized PrintWriter getPrintWriter() {
        if (writer == null) {
            OutputStreamWriter nestWriter = new OutputStreamWriter(getOutputStream(), charset);
            writer = new PrintWriter(nestWriter, true);
        }
        return writer;
    }

    /**
     * Resets the direct bytes and the stream but keeps the writer and any error message, which
     * still overrides the body.
     */
    public synchronized void clearBody() {
        if (contentBytes.length > 0) {
            contentBytes = new byte[0];
        }
        if (outputStream != null)
            outputStream.reset();
    }

    /**
     * Example: after the writer prints "ok" and no error is set, the writer is flushed and the two
     * stream bytes become contentBytes.
     */
    public synchronized byte[] getContentBytes() {
        if (errorMessage != null) {
            try {
                contentBytes = errorMessage.getBytes(charset.name());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (outputStream != null) {
            if (writer != null)
                writer.flush();
            contentBytes = outputStream.toByteArray();
        }
        return contentBytes;
    }

    /**
     * Returns null if the charset name is rejected, because the exception is only printed.
     */
    public String getContentAsString() {
        String content = null;
        try {
            content = new String(getContentBytes(), charset.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return content;
    }

    public String toString() {
        return new StringBuilder(String.valueOf(getSequence()))
                .append(": messageId=").append(getMessageId())
                .append("; status=").append(getStatus())
                .append("; content=").append(getContentAsString())
                .toString();
    }

    /**
     * The target receives the resolved body bytes and the encoding. setContent is called first, so
     * it throws if the target already has an output stream.
     */
    public void copyTo(MegaResponseImpl processedResponse) {
        processedResponse.setContent(this.getContentBytes());
        processedResponse.setEncoding(this.getEncoding());
        processedResponse.setMessageId(this.getMessageId());
        processedResponse.setSequence(this.getSequence());
        processedResponse.setStatus(this.getStatus());
    }

}
