/*
 * Velocity resource loader that routes each template name by prefix: names starting with "bcp:" or
 * "bclasspath:" go to a classpath loader, and all others go to a WebappLoader. Both delegates get
 * the same runtime services and configuration, so either one can serve a request.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl.view.velocity;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class DirectiveResouceLoader extends ResourceLoader {

	private WebappLoader webappLoader = new WebappLoader();
	private ClasspathResourceLoader cpLoader = new ClasspathResourceLoader();

	@Override
	public void commonInit(RuntimeServices rs, ExtendedProperties configuration) {
		webappLoader.commonInit(rs, configuration);
		cpLoader.commonInit(rs, configuration);
	}

	public void init(ExtendedProperties configuration) {
		webappLoader.init(configuration);
		cpLoader.init(configuration);
	}

	public long getLastModified(Resource resource) {
		String name = resource.getName();
		// Modification checks pass the Resource on unchanged, so the delegate sees the name with
		// its prefix still on it.
		if (name.startsWith("bcp:") || name.startsWith("bclasspath:")) {
			return cpLoader.getLastModified(resource);
		} else
			return webappLoader.getLastModified(resource);
	}

	public InputStream getResourceStream(String name) throws ResourceNotFoundException {
		if (name.startsWith("bcp:") || name.startsWith("bclasspath:")) {
			// Only the text after the first colon reaches the classpath loader: "bcp:views/a.vm"
			// becomes "views/a.vm".
			return cpLoader.getResourceStream(name.substring(name.indexOf(':') + 1));
		} else
			return webappLoader.getResourceStream(name);
	}

	public boolean isSourceModified(Resource resource) {
		String name = resource.getName();
		if (name.startsWith("bcp:") || name.startsWith("bclasspath:")) {
			return cpLoader.isSourceModified(resource);
		} else
			return webappLoader.isSourceModified(resource);
	}
	
}
