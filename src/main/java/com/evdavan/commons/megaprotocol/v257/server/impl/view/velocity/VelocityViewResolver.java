/*
 * Renders a named Velocity template into the response's print writer, using the response's
 * encoding. The constructor builds one engine per resolver, with a single resource loader called
 * "directive" whose class is DirectiveResouceLoader. It also stores the ServletContext as an
 * engine application attribute, which a loader can read back in its init, as WebappLoader does.
 * Each resolve call wraps the request in a fresh context, attaches the toolbox when one is found,
 * and merges the template.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl.view.velocity;

import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServletRequest;
import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServletResponse;
import com.evdavan.commons.megaprotocol.v257.server.servlet.ServletContext;

import java.io.IOException;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.tools.view.XMLToolboxManager;

/**
 * Renders a Velocity template into the response: plain names from the root
 * path, "bcp:" and "bclasspath:" names from the classpath, with the request's
 * attributes and the tools of "toolbox.xml" under the root path.
 */
public class VelocityViewResolver {

	private ServletContext servletContext;
	private VelocityEngine velocityEngine = new VelocityEngine();

	public VelocityViewResolver(ServletContext servletContext) throws Exception {
		this.servletContext = servletContext;
		// This must be set before init, because the engine initialises its resource loaders during
		// init and they read the attribute then.
		velocityEngine.setApplicationAttribute(ServletContext.class.getName(), servletContext);
		velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADER, "directive");
		velocityEngine.setProperty("directive.resource.loader.class", DirectiveResouceLoader.class.getName());
		velocityEngine.init();
	}

	public void resolve(MegaServletRequest request, MegaServletResponse response, String template) throws IOException {
		MegaServletVelocityContext context = new MegaServletVelocityContext(request);
		// A null result leaves the template with only the request's attributes.
		XMLToolboxManager toolboxManager = TheToolboxManager.getInstance(servletContext, "toolbox.xml");
		if (toolboxManager != null)
			context.setToolbox(toolboxManager.getToolbox(context));
		try {
			velocityEngine.mergeTemplate(template, response.getEncoding(), context, response.getPrintWriter());
		} catch (IOException e) {
			// Template lookup and parse failures are wrapped in an IOException, so callers handle
			// one checked type.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
