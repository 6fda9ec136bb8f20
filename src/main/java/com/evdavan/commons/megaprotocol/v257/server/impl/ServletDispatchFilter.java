/*
 * Dispatches each incoming MegaRequestImpl on the MINA filter chain to a Spring bean and writes
 * back one response; any other message type goes on down the chain. The bean is looked up by
 * namespace plus message id. The response copies the request's sequence and encoding and carries
 * the next message id. If the request names a forward, the Velocity resolver renders that template
 * into the response before it is written. The resolver is built in afterPropertiesSet, so Spring
 * must call that before messages arrive.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

import com.evdavan.commons.megaprotocol.v257.server.impl.view.velocity.VelocityViewResolver;
import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServlet;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.SystemPropertyUtils;

public class ServletDispatchFilter extends IoFilterAdapter implements ApplicationContextAware, InitializingBean {

	private final Log log = LogFactory.getLog(getClass());
	private ApplicationContext applicationContext;
	/**
	 * Prefix of the servlet bean name; with the default, message id 1001 maps to bean "mega:1001".
	 */
	private String namespace = "mega:";
	private int servletNotFound = 404;
	private int serverError = 500;
	private ServletContextImpl servletContext = new ServletContextImpl();
	private VelocityViewResolver velocityViewResolver;

	public void setRootPath(String rootPath) {
		// Placeholders of the ${...} form in the path are filled from system properties before the
		// path reaches the shared servlet context.
		servletContext.setRootPath(SystemPropertyUtils.resolvePlaceholders(rootPath));
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setServletNotFound(int servletNotFound) {
		this.servletNotFound = servletNotFound;
	}

	public int getServerError() {
		return serverError;
	}

	public void setServerError(int serverError) {
		this.serverError = serverError;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void afterPropertiesSet() throws Exception {
		velocityViewResolver = new VelocityViewResolver(servletContext);
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
		if (message instanceof MegaRequestImpl) {
			MegaRequestImpl request = (MegaRequestImpl) message;
			// Every request gets this filter's single servlet context, so attributes set on it are
			// visible across all requests.
			request.setServletContext(servletContext);
			MegaResponseImpl response = new MegaResponseImpl();
			response.setSequence(request.getSequence());
			// The reply id is one above the request id, e.g. request 1001 is answered with 1001 +
			// 1 = 1002.
			response.setMessageId(request.getMessageId() + 1);
			response.setEncoding(request.getEncoding());
			
			response = handlerMegaRequest(request, response);
			
			// The forward is read after the servlet has run, and a blank or whitespace-only name
			// is skipped, so only a non-empty trimmed name renders a template.
			String forward = request.getFoward();
			if (forward != null) {
				forward = forward.trim();
				if (forward.length() > 0) {					
					resovleTemplate(request, response, forward);
				}
			}
			
			session.write(response);
		} else {
			nextFilter.messageReceived(session, message);
		}
	}

	protected void resovleTemplate(MegaRequestImpl request, MegaResponseImpl response, String forward) throws IOException {
		// A forward of "user/list" renders the template "user/list.vm".
		velocityViewResolver.resolve(request, response, forward + ".vm");
	}

	/** 根据 MessageId 处理不同的请求 */
	protected MegaResponseImpl handlerMegaRequest(MegaRequestImpl rquest, MegaResponseImpl response) {
		try {
			String beanName = namespace + rquest.getMessageId();
			// A missing bean gives the servletNotFound status with the lookup message. Any other
			// failure, including a bean of the wrong type failing this cast, writes the stack
			// trace into the response body and sets serverError.
			MegaServlet servlet = (MegaServlet) applicationContext.getBean(beanName);
			servlet.process(rquest, response);
		} catch (NoSuchBeanDefinitionException e) {
			log.error("", e);
			response.sendError(servletNotFound, e.getMessage());
		} catch (Throwable e) {
			log.error("", e);
			e.printStackTrace(response.getPrintWriter());
			response.setStatus(serverError);
		}
		return response;
	}
	
	@Override
	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception {
		// After the chain has handled the exception, a still-connected session is closed, and any
		// error while closing is ignored.
		super.exceptionCaught(nextFilter, session, cause);
		try {
			if (session.isConnected())
				session.close();
		} catch (Exception e) {}
	}
}
