/*
 * One open socket to the server that runs request and response exchanges, either returning the
 * result or passing it to a listener, and can be closed.
 */
package com.evdavan.commons.megaprotocol.v257.client.impl;

import com.evdavan.commons.megaprotocol.v257.client.Result;
import com.evdavan.commons.megaprotocol.v257.client.ResultListener;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

public interface Connection {

	Socket socket();
	
	Result execute(Map<String, Object> headers, String content)
			throws IOException;
	
	void execute(Map<String, Object> headers, String content, ResultListener l)
			throws IOException;
	
	void close();
	
}
