/*
 * Resolves resource paths against a configurable root directory, which starts as the JVM working
 * directory, and keeps a name-to-object attribute map. getRealPath and getResourceAsStream both
 * build on getResource, so a new root affects every later lookup. The attribute map is created on
 * the first setAttribute; until then reads and removals return null and clearing does nothing.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

import com.evdavan.commons.megaprotocol.v257.server.servlet.ServletContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ServletContextImpl implements ServletContext  {

	private String rootPath = System.getProperty("user.dir");
	private Map<String, Object> attributes;

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getRealPath(String path) {
		return getResource(path).getAbsolutePath();
	}

	public File getResource(String path) {
		return new File(rootPath, path);
	}

	public InputStream getResourceAsStream(String path) {
		try {
			File file = getResource(path);
			// A directory or missing path yields null instead of a stream, and any failure while
			// opening also comes back as null, so callers must null-check.
			return !file.isFile() ? null : new FileInputStream(file);
		} catch (Exception e) {
			return null;
		}
	}

	public void clearAttributes() {
		if (attributes != null)
			attributes.clear();
	}

	public Object getAttribute(String name) {
		return attributes == null ? null : attributes.get(name);
	}

	public Object removeAttribute(String name) {
		return attributes == null ? null : attributes.remove(name);
	}

	public synchronized void setAttribute(String name, Object value) {
		if (attributes == null)
			attributes = new HashMap<String, Object>();
		attributes.put(name, value);
	}
}
