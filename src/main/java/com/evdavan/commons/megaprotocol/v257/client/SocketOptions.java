package com.evdavan.commons.megaprotocol.v257.client;

import java.net.SocketException;

/**
 * Socket options that are remembered and applied to each new connection.
 */
public interface SocketOptions {
	
	/**
	 * Enable/disable TCP_NODELAY (disable/enable Nagle's algorithm).
	 */
	void setTcpNoDelay(boolean on) throws SocketException;

	/**
	 * Enable/disable SO_LINGER with the specified linger time in seconds. The
	 * maximum timeout value is platform specific.
	 * 
	 * The setting only affects socket close.
	 */
	void setSoLinger(boolean on, int linger) throws SocketException;

	/**
	 * Enable/disable OOBINLINE (receipt of TCP urgent data) By default, this
	 * option is disabled and TCP urgent data received on a socket is silently
	 * discarded. If the user enables this option, urgent data is received
	 * inline with normal data.
	 */
	void setOOBInline(boolean on) throws SocketException;

	/**
	 * Enable/disable SO_TIMEOUT with the specified timeout, in milliseconds.
	 */
	void setSoTimeout(int timeout) throws SocketException;

	/**
	 * Sets the SO_SNDBUF option to the specified value for this Socket. The
	 * SO_SNDBUF option is used by the platform's networking code as a hint for
	 * the size to set the underlying network I/O buffers.
	 */
	void setSendBufferSize(int size) throws SocketException;

	/**
	 * Sets the SO_RCVBUF option to the specified value for this Socket. The
	 * SO_RCVBUF option is used by the platform's networking code as a hint for
	 * the size to set the underlying network I/O buffers.
	 */
	void setReceiveBufferSize(int size) throws SocketException;

	/**
	 * Enable/disable SO_KEEPALIVE.
	 */
	void setKeepAlive(boolean on) throws SocketException;

	/**
	 * Enable/disable the SO_REUSEADDR socket option.
	 */
	void setReuseAddress(boolean on) throws SocketException;
	
}
