/*
 * Caches one parsed XMLToolboxManager for each pair of servlet context and toolbox file, reading
 * the file through the context's getResourceAsStream on first use. The map is static and the
 * accessor is synchronized, so concurrent callers share a single load for each key.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl.view.velocity;

import com.evdavan.commons.megaprotocol.v257.server.servlet.ServletContext;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.view.XMLToolboxManager;

public class TheToolboxManager {

	protected static final Log log = LogFactory.getLog(TheToolboxManager.class);
	private static HashMap<String, XMLToolboxManager> managersMap = new HashMap<String, XMLToolboxManager>();

	private TheToolboxManager() {}

	public static synchronized XMLToolboxManager getInstance(ServletContext servletContext, String toolboxFile) {
		// The char ':' is added to the int hash code as a number, so a hash of 100 with file
		// "toolbox.xml" gives the key 100 + 58 = "158toolbox.xml".
		String uniqueKey = (servletContext.hashCode() + ':') + toolboxFile;
		XMLToolboxManager toolboxManager = managersMap.get(uniqueKey);
		if (toolboxManager == null) {
			InputStream is = null;
			try {
				log.info("try the toolbox file: " + servletContext.getResource(toolboxFile));
				if (null != (is = servletContext.getResourceAsStream(toolboxFile))) {
					// if we got it
					log.info("Using config file '" + toolboxFile + "'");
					// make a ToolboxManager object for putting the tools and
					// data in
					toolboxManager = new XMLToolboxManager();
					// hand the manager the parsed xml file
					toolboxManager.load(is);
					// Only successful loads are cached; a missing file or a parse error returns
					// null, and the next call tries again.
					managersMap.put(uniqueKey, toolboxManager);
					log.debug("Toolbox setup complete.");
				} else
					log.debug("No toolbox was found at '" + toolboxFile + "'");
			} catch (Exception e) {
				log.error("Problem loading toolbox '" + toolboxFile + "'", e);
			} finally {
				// The stream is closed whether or not loading succeeded, and errors while closing
				// are ignored.
				try {
					if (is != null)
						is.close();
				} catch (Exception ig) {}
			}
		}
		return toolboxManager;
	}
}
