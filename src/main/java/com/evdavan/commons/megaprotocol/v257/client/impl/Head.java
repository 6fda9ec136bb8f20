/*
 * Key names for header maps: MESSAGE_ID, SOURCE_ID and DEST_ID fill request maps, while ResultImpl
 * stores CONTENT_LENGTH, MESSAGE_ID, MESSAGE_SEQ and SUCCESS.
 */
package com.evdavan.commons.megaprotocol.v257.client.impl;

public interface Head {

	public static final String VERSION = "VERSION";
	
	public static final String CONTENT_LENGTH = "CONTENT_LENGTH";
	
	public static final String MESSAGE_ID = "MESSAGE_ID";
	
	public static final String MESSAGE_SEQ = "MESSAGE_SEQ";

	public static final String SOURCE_ID = "SOURCE_ID";
	
	public static final String DEST_ID = "DEST_ID";
	
	public static final String SUCCESS = "SUCCESS";
	
}
