/*
 * Velocity context that resolves a name from request attributes first, then from values put into
 * this context, then from the toolbox map, and returns the first non-null hit. Writes and removals
 * touch only the local map, so a request attribute with the same name always shadows a value that
 * was put here.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl.view.velocity;

import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.context.Context;

public class MegaServletVelocityContext implements Context {

	/**
	 * Empty by default, so lookups work before setToolbox is called.
	 */
	private Map<String, Object> toolbox = Collections.emptyMap();
	private Map<String, Object> thisMap = new HashMap<String, Object>();
	private MegaServletRequest request;

	public MegaServletVelocityContext(MegaServletRequest request) {
		this.request = request;
	}

	public boolean containsKey(Object name) {
		if (request.getAttribute(name.toString()) != null)
			return true;
		if (thisMap.containsKey(name))
			return true;
		if (toolbox.containsKey(name))
			return true;
		return false;
	}

	public Object get(String name) {
		Object value = request.getAttribute(name);
		value = value != null ? value : thisMap.get(name);
		return value != null ? value : toolbox.get(name);
	}

	public Object[] getKeys() {
		// Listing keys is not supported, so any caller of getKeys gets an exception.
		throw new UnsupportedOperationException();
	}

	public Object put(String name, Object value) {
		return thisMap.put(name, value);
	}

	public Object remove(Object name) {
		return thisMap.remove(name);
	}

	public void setToolbox(Map<String, Object> toolbox) {
		this.toolbox = toolbox;
	}
}
