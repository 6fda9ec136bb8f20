/*
 * Starts a MINA server on the loopback address, sends it three requests through MegaTemplate,
 * prints each reply and then shuts everything down. A Spring context supplies the
 * ServletDispatchFilter and two MegaServlet lambdas registered as singletons whose bean names
 * carry the message number. The acceptor's filter chain first decodes bytes with
 * BigEndianMegaProtocols and then hands the messages to the dispatch filter.
 */
import com.evdavan.commons.megaprotocol.v257.client.MegaTemplate;
import com.evdavan.commons.megaprotocol.v257.client.impl.DataSourceImpl;
import com.evdavan.commons.megaprotocol.v257.server.BigEndianMegaProtocols;
import com.evdavan.commons.megaprotocol.v257.server.impl.ServletDispatchFilter;
import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServlet;

import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A server wired in Spring and MINA, called with MegaTemplate.
 * Usage: Example [port]; the port defaults to DataSourceImpl's, 0 picks a free one.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// A non-numeric argument makes Integer.parseInt throw NumberFormatException before
		// anything starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : new DataSourceImpl().getPort();

		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBeanDefinition("dispatch", BeanDefinitionBuilder.genericBeanDefinition(ServletDispatchFilter.class)
				.addPropertyValue("rootPath", "${user.dir}/example").getBeanDefinition());
		// message 100: answers from its request parameters
		context.getBeanFactory().registerSingleton("mega:100", (MegaServlet) (request, response) ->
				response.setContent("Hello, " + request.getParameterValue("name")));
		// message 200: renders example/greeting.vm with a request attribute
		context.getBeanFactory().registerSingleton("mega:200", (MegaServlet) (request, response) -> {
			// The attribute must be set before forwarding, because rendering reads the request's
			// attributes.
			request.setAttribute("name", request.getParameterValue("name"));
			request.forwardTo("greeting");
		});
		// Refresh must come after every registration and before getBean, which throws
		// IllegalStateException on an unrefreshed context.
		context.refresh();

		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		// Filters run in the order they are added, so the codec comes first and dispatch receives
		// decoded messages rather than raw bytes.
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new BigEndianMegaProtocols()));
		acceptor.getFilterChain().addLast("dispatch", context.getBean(ServletDispatchFilter.class));
		// MINA refuses to bind without a handler; this adapter ignores every event.
		acceptor.setHandler(new IoHandlerAdapter());
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		try {
			// The bound port is read back, so a requested port of 0 still reaches the chosen one.
			MegaTemplate template = new MegaTemplate("127.0.0.1", acceptor.getLocalAddress().getPort());
			String params = "<Params>\n<Param Name=\"name\" Value=\"World\"/>\n</Params>";
			System.out.println(template.execute(100, params));
			System.out.println(template.execute(200, params));
			System.out.println(template.execute(300)); // no servlet: 404
		} finally {
			// Runs even when a request throws: stop listening, release the acceptor's threads,
			// then destroy the context's singletons.
			acceptor.unbind();
			acceptor.dispose();
			context.close();
		}
	}
}
