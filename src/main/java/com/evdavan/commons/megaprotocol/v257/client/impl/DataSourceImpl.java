/*
 * Holds connection settings and opens a new ConnectionImpl per call, copying byte order and
 * encoding onto it and applying the stored socket options. Defaults are no host, port 6003,
 * big-endian and the platform charset; settings changed later affect only connections opened
 * afterwards.
 */
package com.evdavan.commons.megaprotocol.v257.client.impl;

import com.evdavan.commons.megaprotocol.v257.client.DataSource;
import com.evdavan.commons.megaprotocol.v257.client.SocketOptions;

import java.io.IOException;
import java.nio.charset.Charset;

public class DataSourceImpl implements DataSource {
	
	private String host;
	
	private int port = 6003;
	
	private boolean bigEndian = true;
	
	private Charset charset = Charset.defaultCharset();
	
	private SocketOptionsImpl socketOptions = new SocketOptionsImpl();
	
	public DataSourceImpl() {}
	
	public DataSourceImpl(String host, int port) {
		this.setHost(host);
		this.setPort(port);
	}
	
	public DataSourceImpl(String host, int port, boolean bigEndian) {
		this.setHost(host);
		this.setPort(port);
		this.setBigEndian(bigEndian);
	}
	
	/**
	 * An unknown charset name fails here with an exception from Charset.forName rather than at
	 * connect time.
	 */
	public void setEncoding(String encoding) {
		this.charset = Charset.forName(encoding);
	}
	
	public String getEncoding() {
		return this.charset.name();
	}
	
	public void setBigEndian(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public boolean isBigEndian() {
		return this.bigEndian;
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public SocketOptions getSocketOptions() {
		return this.socketOptions;
	}
	
	public Connection getConnection() throws IOException {
		return this.setModifies(new ConnectionImpl(this.host, this.port));
	}
	
	public Connection getConnection(String host) throws IOException {
		return this.setModifies(new ConnectionImpl(host, this.port));
	}
	
	public Connection getConnection(String host, int port) throws IOException {
		return this.setModifies(new ConnectionImpl(host, port));
	}
	
	/**
	 * Runs after the ConnectionImpl constructor has already connected, so socket options are set
	 * on a connected socket; an exception from apply propagates to the caller.
	 */
	protected Connection setModifies(ConnectionImpl conn) throws IOException {
		conn.setBigEndian(this.isBigEndian());
		conn.setEncoding(this.getEncoding());
		this.socketOptions.apply(conn.socket());
		
		return conn;
	}

}
