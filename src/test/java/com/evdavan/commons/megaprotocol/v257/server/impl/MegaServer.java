package com.evdavan.commons.megaprotocol.v257.server.impl;

import com.evdavan.commons.megaprotocol.v257.server.MegaProtocols;
import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServlet;

import java.io.Closeable;
import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Test helper: the server as a user wires it. A Spring context holds the
 * servlets as "mega:&lt;id&gt;" beans and the ServletDispatchFilter; a MINA
 * acceptor on 127.0.0.1, port 0, runs the codec, the given filters, then the
 * dispatch filter.
 */
public class MegaServer implements Closeable {

	private final StaticApplicationContext context = new StaticApplicationContext();
	private final NioSocketAcceptor acceptor;

	public MegaServer(NioSocketAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	public MegaServer servlet(int messageId, MegaServlet servlet) {
		// Dispatch looks a servlet up by the bean name "mega:" + message id, and the 404 answer
		// quotes that name. Registering the same id twice fails in the bean factory.
		context.getBeanFactory().registerSingleton("mega:" + messageId, servlet);
		return this;
	}

	/** Starts the server and returns its port. */
	public int start(MegaProtocols codec, String rootPath, IoFilter... filters) throws Exception {
		MutablePropertyValues properties = new MutablePropertyValues();
		if (rootPath != null)
			properties.add("rootPath", rootPath);
		// The dispatch filter must be registered before refresh, so start can run only once per
		// MegaServer.
		context.registerSingleton("dispatch", ServletDispatchFilter.class, properties);
		context.refresh();
		// Order matters: the codec comes first, so the given filters and dispatch see decoded
		// messages, and dispatch comes last.
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		for (int i = 0; i < filters.length; i++)
			acceptor.getFilterChain().addLast("filter" + i, filters[i]);
		acceptor.getFilterChain().addLast("dispatch", context.getBean(ServletDispatchFilter.class));
		acceptor.setHandler(new IoHandlerAdapter());
		// Port 0 lets the system pick a free port, and the bound port is read back below.
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		return acceptor.getLocalAddress().getPort();
	}

	public void close() {
		// The acceptor is stopped before the context closes, so no request reaches a closed
		// context.
		acceptor.unbind();
		acceptor.dispose();
		context.close();
	}
}
