/*
 * Keeps the most recent result it is handed and ignores the connection; ConnectionImpl reads the
 * field directly after a synchronous exchange.
 */
package com.evdavan.commons.megaprotocol.v257.client.impl;

import com.evdavan.commons.megaprotocol.v257.client.Result;
import com.evdavan.commons.megaprotocol.v257.client.ResultListener;

public class SimpleResultListener implements ResultListener {
	
	protected Result result;
	
	public Result getResult() {
		return this.result;
	}
	
	public void acceptResult(Result result, Connection conn) {
		this.result = result;
	}
	
}
