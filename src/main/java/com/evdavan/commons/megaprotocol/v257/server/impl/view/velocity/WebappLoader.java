package com.evdavan.commons.megaprotocol.v257.server.impl.view.velocity;

import com.evdavan.commons.megaprotocol.v257.server.servlet.ServletContext;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Resource loader that reads templates through the {@link ServletContext},
 * names relative to its root path. The context is the engine's application
 * attribute named after {@link ServletContext}.
 */
public class WebappLoader extends ResourceLoader {

	private ServletContext servletContext;

	public void init(ExtendedProperties configuration) {
		servletContext = (ServletContext) rsvc.getApplicationAttribute(ServletContext.class.getName());
	}

	public InputStream getResourceStream(String name) throws ResourceNotFoundException {
		InputStream is = servletContext.getResourceAsStream(name);
		if (is == null)
			throw new ResourceNotFoundException("WebappLoader: resource '" + name + "' not found.");
		return is;
	}

	public boolean isSourceModified(Resource resource) {
		return getLastModified(resource) != resource.getLastModified();
	}

	public long getLastModified(Resource resource) {
		return servletContext.getResource(resource.getName()).lastModified();
	}
}
