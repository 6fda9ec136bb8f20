/*
 * Callback handed each response together with the connection it arrived on.
 */
package com.evdavan.commons.megaprotocol.v257.client;

import com.evdavan.commons.megaprotocol.v257.client.impl.Connection;

public interface ResultListener {

	void acceptResult(Result result, Connection conn);
	
}
