/*
 * Parsed response: header ints kept in a map under Head keys, plus the decoded content, which
 * stays null when the response has no body.
 */
package com.evdavan.commons.megaprotocol.v257.client.impl;

import com.evdavan.commons.megaprotocol.v257.client.Result;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class ResultImpl implements Result {
	
	private Map<String, Object> headers = new HashMap<String, Object>();
	
	private String content;
	
	public String getContent() {
		return this.content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public Map<String, Object> getHeaders() {
		return this.headers;
	}
	
	public Object getHeader(String name) {
		return this.headers.get(name);
	}
	
	/**
	 * Unboxes the stored SUCCESS value, so calling it before setHeaders throws
	 * NullPointerException.
	 */
	public int getSuccess() {
		return (Integer) this.getHeader(Head.SUCCESS);
	}
	
	/**
	 * Reads four ints from the buffer's current position in wire order, using the buffer's own
	 * byte order; it needs at least 16 bytes remaining.
	 */
	public void setHeaders(ByteBuffer bb) {
		this.headers.put(Head.CONTENT_LENGTH, bb.getInt());
		this.headers.put(Head.MESSAGE_ID, bb.getInt());
		this.headers.put(Head.MESSAGE_SEQ, bb.getInt());
		this.headers.put(Head.SUCCESS, bb.getInt());
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
		.append("success=").append(this.getHeader(Head.SUCCESS))
		.append("; msg=").append(this.getHeader(Head.MESSAGE_ID))
		.append("; sequence=").append(this.getHeader(Head.MESSAGE_SEQ))
		.append("; contentLength=").append(this.getHeader(Head.CONTENT_LENGTH))
		.append("; content=").append(this.getContent()).toString();
	}
	
}
