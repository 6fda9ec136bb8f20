/*
 * Describes where and how connections are made: a host and port, a byte order and text encoding
 * for frames, socket options, and factories that open a Connection or throw IOException when that
 * fails.
 */
package com.evdavan.commons.megaprotocol.v257.client;

import com.evdavan.commons.megaprotocol.v257.client.impl.Connection;

import java.io.IOException;

public interface DataSource {
	
	public String getHost();
	
	public void setHost(String host);
	
	public int getPort();
	
	public void setPort(int port);
	
	public void setBigEndian(boolean bigEdian);
	
	public boolean isBigEndian();
	
	public void setEncoding(String encoding);
	
	public SocketOptions getSocketOptions();
	
	public String getEncoding();
	
	public Connection getConnection() throws IOException;
	
	public Connection getConnection(String host) throws IOException;
	
	public Connection getConnection(String host, int port) throws IOException;
	
}
