/*
 * Response to one request: a numeric success code and decoded text content.
 */
package com.evdavan.commons.megaprotocol.v257.client;

public interface Result {
	
	public int getSuccess();
	
	public String getContent();
	
}
