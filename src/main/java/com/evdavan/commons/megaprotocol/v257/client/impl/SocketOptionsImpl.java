/*
 * Records socket options as deferred actions so they can be replayed on each new socket. Each
 * setter stores one modifier under a fixed key, so setting the same option twice keeps only the
 * latest value. apply later runs every stored modifier against the socket it is given.
 */
package com.evdavan.commons.megaprotocol.v257.client.impl;

import com.evdavan.commons.megaprotocol.v257.client.SocketOptions;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class SocketOptionsImpl implements SocketOptions {
	
	private interface SocketModifier {
		
		void process(Socket socket) throws IOException;
		
	}
	
	/**
	 * Keyed by option name, one entry per option ever set; options never set stay at the socket's
	 * defaults.
	 */
	private Map<String, SocketModifier> innerOptions = new HashMap<String, SocketModifier>();
	
	/**
	 * Runs modifiers in HashMap iteration order, which is unspecified; a failing option stops the
	 * loop and its IOException reaches the caller, leaving later options unapplied.
	 */
	public void apply(Socket socket) throws IOException {
		for (SocketModifier socketModifier: this.innerOptions.values()) {
			socketModifier.process(socket);
		}
	}

	/**
	 * Never throws itself despite the signature; a value the socket rejects only fails when apply
	 * calls the Socket setter.
	 */
	public void setTcpNoDelay(final boolean on) throws SocketException {
		this.innerOptions.put("tcpNoDelay", new SocketModifier() {
			public void process(Socket socket) throws IOException {
				socket.setTcpNoDelay(on);
			}
		});
	}
	
	public void setSoLinger(final boolean on, final int linger) throws SocketException {
		this.innerOptions.put("soLinger", new SocketModifier() {
			public void process(Socket socket) throws IOException {
				socket.setSoLinger(on, linger);
			}
		});
	}
	
	public void setOOBInline(final boolean on) throws SocketException {
		this.innerOptions.put("oOBInline", new SocketModifier() {
			public void process(Socket socket) throws IOException {
				socket.setOOBInline(on);
			}
		});
	}

	public void setSoTimeout(final int timeout) throws SocketException {
		this.innerOptions.put("soTimeout", new SocketModifier() {
			public void process(Socket socket) throws IOException {
				socket.setSoTimeout(timeout);
			}
		});
	}

	public void setSendBufferSize(final int size) throws SocketException {
		this.innerOptions.put("sendBufferSize", new SocketModifier() {
			public void process(Socket socket) throws IOException {
				socket.setSendBufferSize(size);
			}
		});
	}

	public void setReceiveBufferSize(final int size) throws SocketException {
		this.innerOptions.put("receiveBufferSize", new SocketModifier() {
			public void process(Socket socket) throws IOException {
				socket.setReceiveBufferSize(size);
			}
		});
	}

	public void setKeepAlive(final boolean on) throws SocketException {
		this.innerOptions.put("keepAlive", new SocketModifier() {
			public void process(Socket socket) throws IOException {
				socket.setKeepAlive(on);
			}
		});
	}

	public void setReuseAddress(final boolean on) throws SocketException {
		this.innerOptions.put("reuseAddress", new SocketModifier() {
			public void process(Socket socket) throws IOException {
				socket.setReuseAddress(on);
			}
		});
	}

}
