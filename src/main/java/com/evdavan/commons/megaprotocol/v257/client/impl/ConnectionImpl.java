/*
 * Speaks the binary frame protocol over one TCP socket opened in the constructor. Each exchange
 * writes one request frame, blocks until a full response frame is read, and hands the parsed
 * result to a listener; the returning execute collects it through a SimpleResultListener. Byte
 * order and charset default to big-endian and the platform charset, and DataSourceImpl sets both
 * before handing the connection out.
 */
package com.evdavan.commons.megaprotocol.v257.client.impl;

import com.evdavan.commons.megaprotocol.v257.client.Result;
import com.evdavan.commons.megaprotocol.v257.client.ResultListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionImpl implements Connection {
	
	private static final int CONNECTION_VERSION = 257;

	private static Log log = LogFactory.getLog(ConnectionImpl.class);
	
	/**
	 * Static, so one counter serves every ConnectionImpl in the JVM; numbers start at 1 and rise
	 * by one per request.
	 */
	private static int nextMessageSeq = 1;
	
	private Socket socket;
	
	private InputStream in;
	
	private OutputStream out;
	
	private boolean bigEndian = true;

	private Charset charset = Charset.defaultCharset();
	
	/**
	 * Connects immediately; unknown hosts and refused connections surface as IOException here.
	 */
	public ConnectionImpl(String host, int port) throws IOException {
		this.socket = new Socket(host, port);
		this.in = this.socket.getInputStream();
		this.out = this.socket.getOutputStream();
		log.debug("connection opened.");
	}

	public void setEncoding(String encoding) {
		this.charset = Charset.forName(encoding);
	}

	public void setBigEndian(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}
	
	public boolean isBigEndian() {
		return bigEndian;
	}

	public Result execute(Map<String, Object> headers, String content)
			throws IOException {
		// The listener runs synchronously inside the call below, so result is set by the time it
		// returns.
		SimpleResultListener l = new SimpleResultListener();
		this.execute(headers, content, l);
		return l.result;
	}
	
	public void execute(Map<String, Object> headers, String content,
			ResultListener listener) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("sending request ... - " + headers.get(Head.MESSAGE_ID));
			for (String header : headers.keySet()) {
				log.debug("\t" + header + "=" + headers.get(header));
			}
			log.debug("\tcontent=" + content);
		}
		
		this.sendRequest(headers, content);
		
		if (log.isDebugEnabled()) {
			log.debug("sent request successfully!  - " + headers.get(Head.MESSAGE_ID));
			log.debug("accepting response ... - " + headers.get(Head.MESSAGE_ID));
		}
		
		ResultImpl result = this.acceptResponse();
		
		if (log.isDebugEnabled()) {
			Map<String, Object> resultHeaders = result.getHeaders();
			log.debug("acceped response! - " + resultHeaders.get(Head.MESSAGE_ID));
			for (String header : resultHeaders.keySet()) {
				log.debug("\t" + header + "=" + resultHeaders.get(header));
			}
			log.debug("\tcontent=" + result.getContent());
		}
		
		// Called on the caller's thread only after the whole response has been read.
		listener.acceptResult(result, this);
		
		if (log.isDebugEnabled()) {
			log.debug("thrown result to client listener!");
		}
	}
	
	public boolean isClosed() {
		if (null != this.socket && this.socket.isClosed()) {
			return true;
		}
		return false;
	}
	
	public Socket socket() {
		return socket;
	}
	
	public void close() {
		// Makes repeated close calls no-ops once the socket is closed.
		if (this.isClosed()) {
			return;
		}
		if (null != this.in) {
			try {
				this.in.close();
			} catch (IOException e) {
				// ignore
			}
		}
		if (null != this.out) {
			try {
				this.out.close();
			} catch (IOException e) {
				// ignore
			}
		}
		if (null != this.socket) {
			try {
				this.socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("connection closed.");
		}
	}
	
	protected int sendRequest(Map<String, Object> headers, String content) throws IOException {
		// Taken before validation, so a request rejected for a long id still uses up a number.
		int messageSeq = nextMessageSeq++;
		
		byte[] contentBytes;
		int contentLength;
		if (null == content) {
			contentBytes = new byte[0];
			contentLength = 0;
		} else {
			contentBytes = content.getBytes(charset.name());
			contentLength = contentBytes.length;
		}
		
		// four int fields, 32-byte source id and 32-byte dest id, then the content
		ByteBuffer buf = ByteBuffer.allocate(80 + contentLength);
		
		// Big-endian writes the version 257 as bytes 00 00 01 01, little-endian as 01 01 00 00.
		if (bigEndian) {
			buf.order(ByteOrder.BIG_ENDIAN);
		} else {
			buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		buf.putInt(CONNECTION_VERSION);
		buf.putInt(contentLength);
		// MESSAGE_ID must be an Integer; if it is absent, unboxing throws NullPointerException
		// before anything is written.
		buf.putInt((Integer) headers.get(Head.MESSAGE_ID));
		buf.putInt(messageSeq);
		String sourceId = (String) headers.get(Head.SOURCE_ID);
		// Each id field is exactly 32 bytes: allocate zero-fills and the position always skips the
		// full field, so "AB" gives 2 bytes then 30 zeros and null gives 32 zeros.
		int position = buf.position();
		if (null != sourceId) {
			byte[] s = sourceId.getBytes("ISO-8859-1");
			if (s.length > 32) {
				throw new IllegalArgumentException(new StringBuilder(
						"sourceId '").append(sourceId).append("' is too long:")
						.append(s.length).toString());
			}
			buf.put(s);
		}
		buf.position(position + 32);
		String destId = (String) headers.get(Head.DEST_ID);
		position = buf.position();
		if (null != destId) {
			byte[] d = destId.getBytes("ISO-8859-1");
			if (d.length > 32) {
				throw new IllegalArgumentException(new StringBuilder(
						"destId '").append(destId).append("'is too long:")
						.append(d.length).toString());
			}
			buf.put(d);
		}
		buf.position(position + 32);
		
		if (null != content) {
			buf.put(contentBytes);
		}
		
		// The buffer is exactly full, so the whole backing array is the frame; two content bytes
		// make an 82-byte frame.
		buf.flip();
		
		this.out.write(buf.array());
		this.out.flush();
		
		return messageSeq;
	}

	/**
	 * The 20-byte header holds five ints: a discarded version, then content length, message id,
	 * sequence and success.
	 */
	protected ResultImpl acceptResponse() throws IOException {
		byte[] headerBytes = new byte[20];
		
		this.readFully(headerBytes, "header");
		
		ResultImpl result = new ResultImpl();
		
		ByteBuffer buf = ByteBuffer.allocate(headerBytes.length);
		
		if (bigEndian) {
			buf.order(ByteOrder.BIG_ENDIAN);
		} else {
			buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		// the first four bytes (version) are skipped
		buf.put(headerBytes, 4, headerBytes.length - 4);
		
		buf.flip();
		
		result.setHeaders(buf);
		
		int contentLength = (Integer) result.getHeader(Head.CONTENT_LENGTH);
		
		// A zero or negative length reads no body and leaves content null.
		if (contentLength > 0) {
			byte[] contentBytes = new byte[contentLength];
	
			this.readFully(contentBytes, "content");
			
			String content = new String(contentBytes, charset.name());
			result.setContent(content);
		}
		
		return result;
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked; if the stream ends first, the
	 * short count becomes an IOException, e.g. expected 20 but read 12 for a cut header.
	 */
	private void readFully(byte[] bytes, String part) throws IOException {
		int count = 0;
		int read;
		while((read = this.in.read(bytes, count, bytes.length - count)) != -1) {
			count += read;
			if (count == bytes.length) {
				break;
			}
		}
		
		if (count != bytes.length) {
			throw new IOException(new StringBuilder(
					"error in response ").append(part).append(": expected *")
					.append(bytes.length)
					.append("* bytes, but only read ")
					.append(count).append(" bytes").toString());
		}
	}
	
}
