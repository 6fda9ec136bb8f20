/*
 * Sends single requests over short-lived connections taken from a DataSource. Each execute variant
 * builds a header map keyed by Head constants and opens a fresh connection at the data source's
 * current host and port. It runs one request and response on that connection, then closes it in a
 * finally block even when the exchange throws. The host, port, byte order, encoding and socket
 * option accessors all delegate to the data source, so changes made here affect every later
 * connection and any other user of the same DataSource.
 */
package com.evdavan.commons.megaprotocol.v257.client;

import com.evdavan.commons.megaprotocol.v257.client.impl.Connection;
import com.evdavan.commons.megaprotocol.v257.client.impl.DataSourceImpl;
import com.evdavan.commons.megaprotocol.v257.client.impl.Head;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MegaTemplate {
	
	private DataSource dataSource;
	
	/**
	 * Uses a DataSourceImpl with its defaults: no host set and port 6003.
	 */
	public MegaTemplate() {
		this.setDataSource(new DataSourceImpl());
	}
	
	public MegaTemplate(DataSource dataSource) {
		this.setDataSource(dataSource);
	}
	
	public MegaTemplate(String host, int port) {
		this.setDataSource(new DataSourceImpl(host, port));
	}
	
	public MegaTemplate(String host, int port, boolean bigEndian) {
		this.setDataSource(new DataSourceImpl(host, port, bigEndian));
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public SocketOptions getSocketOptions() {
		return this.dataSource.getSocketOptions();
	}
	
	/**
	 * Reads host and port from the data source at call time, so setHost or setPort take effect on
	 * the next request.
	 */
	public Connection getConnection() throws IOException {
		return this.getConnection(getHost(), getPort());
	}
	
	public Connection getConnection(String host) throws IOException {
		return this.getConnection(host, getPort());
	}
	
	public Connection getConnection(String host, int port) throws IOException {
		return this.dataSource.getConnection(host, port);
	}
	
	public String getEncoding() {
		return this.dataSource.getEncoding();
	}
	
	public String getHost() {
		return this.dataSource.getHost();
	}
	
	public int getPort() {
		return this.dataSource.getPort();
	}
	
	public boolean isBigEndian() {
		return this.dataSource.isBigEndian();
	}
	
	public void setBigEndian(boolean bigEndian) {
		this.dataSource.setBigEndian(bigEndian);
	}
	
	public void setEncoding(String encoding) {
		this.dataSource.setEncoding(encoding);
	}
	
	public void setHost(String host) {
		this.dataSource.setHost(host);
	}
	
	public void setPort(int port) {
		this.dataSource.setPort(port);
	}
	
	public Result execute(int messageId) throws IOException {
		return this.execute(messageId, null);
	}
	
	/**
	 * Only MESSAGE_ID goes into the headers; ConnectionImpl writes the absent source and
	 * destination ids as 32 zero bytes each.
	 */
	public Result execute(int messageId, String content) throws IOException {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put(Head.MESSAGE_ID, messageId);
		return this.execute(headers, content);
	}
	
	public Result execute(int messageId, String sourceId, String destId, String content) throws IOException {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put(Head.MESSAGE_ID, messageId);
		headers.put(Head.SOURCE_ID, sourceId);
		headers.put(Head.DEST_ID, destId);
		return this.execute(headers, content);
	}
	
	/**
	 * The connection lives for exactly one exchange; the null check covers getConnection throwing
	 * before conn is assigned.
	 */
	protected Result execute(Map<String, Object> headers, String content) throws IOException {
		Connection conn = null;
		try {
			conn = this.getConnection();
			return conn.execute(headers, content);
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}
	
	public void execute(int messageId, String content, ResultListener l) throws IOException {
		this.execute(messageId, null, null, content, l);
	}
	
	public void execute(int messageId, String sourceId, String destId, String content, ResultListener l) throws IOException {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put(Head.MESSAGE_ID, messageId);
		headers.put(Head.SOURCE_ID, sourceId);
		headers.put(Head.DEST_ID, destId);
		this.execute(headers, content, l);
	}
	
	/**
	 * Any listener call happens inside conn.execute, before close; with ConnectionImpl the
	 * listener gets an open connection, which is closed as soon as the call returns.
	 */
	protected void execute(Map<String, Object> headers, String content, ResultListener l) throws IOException {
		Connection conn = null;
		try {
			conn = this.getConnection();
			conn.execute(headers, content, l);
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}
	
}
