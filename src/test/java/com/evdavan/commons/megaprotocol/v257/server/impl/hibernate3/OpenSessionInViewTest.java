/*
 * Tests the two ways of binding a Hibernate session to a request: an OpenSessionInViewFilter
 * placed in the MINA chain ahead of dispatch, and a HibernateOpenSessionInViewInterceptor around
 * the servlet through a Spring AOP proxy. All tests share one SessionFactory on in-memory H2,
 * built once and closed after the last test. Servlets add the session they see to a list so that
 * each test can check afterwards whether it was closed. The server may still be finishing its work
 * after the client has its answer, so closing is checked by polling.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl.hibernate3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.evdavan.commons.megaprotocol.v257.client.MegaTemplate;
import com.evdavan.commons.megaprotocol.v257.client.impl.Connection;
import com.evdavan.commons.megaprotocol.v257.client.impl.Head;
import com.evdavan.commons.megaprotocol.v257.server.BigEndianMegaProtocols;
import com.evdavan.commons.megaprotocol.v257.server.impl.MegaServer;
import com.evdavan.commons.megaprotocol.v257.server.interceptor.HibernateOpenSessionInViewInterceptor;
import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** Both Hibernate bindings, with a real SessionFactory on an in-memory H2 database. */
public class OpenSessionInViewTest {

	/**
	 * Static so that it is built once for the whole class, since building it costs far more than
	 * one test.
	 */
	private static SessionFactory sessionFactory;

	// one I/O thread: every request and every close runs on the same thread
	private final MegaServer server = new MegaServer(new NioSocketAcceptor(1));
	/**
	 * Filled on the server's I/O thread in request order and read by the test thread after each
	 * answer.
	 */
	private final List<Session> sessions = new ArrayList<Session>();
	/** Records the session bound to the thread (getSession fails if none is) and answers whether it is open. */
	private final MegaServlet boundSession = (request, response) -> {
		Session session = SessionFactoryUtils.getSession(sessionFactory, false);
		sessions.add(session);
		response.setContent(String.valueOf(session.isOpen()));
	};

	@BeforeClass
	public static void buildSessionFactory() {
		// Only connection settings and a dialect, no mapped classes: the tests need only sessions,
		// not entities.
		sessionFactory = new Configuration()
				.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:megaprotocol")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.buildSessionFactory();
	}

	@AfterClass
	public static void closeSessionFactory() {
		sessionFactory.close();
	}

	@After
	public void stop() {
		server.close();
	}

	private MegaTemplate start(IoFilter... filters) throws Exception {
		return new MegaTemplate("127.0.0.1", server.start(new BigEndianMegaProtocols(), null, filters));
	}

	/**
	 * The tests show both modes: with true, one bound session serves the whole request; with
	 * false, sessions that are released during the request stay open until it ends.
	 */
	private OpenSessionInViewFilter filter(boolean singleSession) {
		OpenSessionInViewFilter filter = new OpenSessionInViewFilter();
		filter.setSessionFactory(sessionFactory);
		filter.setSingleSession(singleSession);
		return filter;
	}

	/** The server may still be finishing the request when the client has its answer. */
	private static void awaitClosed(Session session) throws InterruptedException {
		// Polls up to 100 times at 20 ms, about 2 seconds, before failing.
		for (int i = 0; i < 100 && session.isOpen(); i++)
			Thread.sleep(20);
		assertFalse("session still open", session.isOpen());
	}

	@Test
	public void filterClosesTheSingleSessionAfterEachRequest() throws Exception {
		server.servlet(1, boundSession);
		Connection conn = start(filter(true)).getConnection();
		try {
			// Connection.execute takes raw header values; the message id is the only header sent.
			Map<String, Object> headers = Collections.<String, Object>singletonMap(Head.MESSAGE_ID, 1);
			assertEquals("true", conn.execute(headers, null).getContent());
			awaitClosed(sessions.get(0));
			assertEquals("true", conn.execute(headers, null).getContent());
			// Two requests on one connection get two different sessions, so the filter does not
			// keep a session for the whole connection.
			assertNotSame(sessions.get(0), sessions.get(1));
			awaitClosed(sessions.get(1));
		} finally {
			conn.close();
		}
	}

	@Test
	public void filterDefersTheCloseOfReleasedSessionsToTheRequestsEnd() throws Exception {
		server.servlet(1, (request, response) -> {
			// With allowCreate set, a new session opens; in the filter's deferred mode, releasing
			// it does not close it, so the servlet reports "true" and the close comes at the end
			// of the request.
			Session session = SessionFactoryUtils.getSession(sessionFactory, true);
			SessionFactoryUtils.releaseSession(session, sessionFactory);
			sessions.add(session);
			response.setContent(String.valueOf(session.isOpen()));
		});

		assertEquals("true", start(filter(false)).execute(1).getContent());
		awaitClosed(sessions.get(0));
	}

	@Test
	public void interceptorBindsASessionAroundTheServlet() throws Exception {
		List<Boolean> after = new ArrayList<Boolean>();
		server.servlet(1, intercepted(after));

		// With no filter, the interceptor opens and binds a session itself; afterwards, [false,
		// false] means it unbound that session and closed it.
		assertEquals("true", start().execute(1).getContent());
		assertEquals("[false, false]", after.toString());
	}

	@Test
	public void interceptorOnlyParticipatesInABoundSession() throws Exception {
		List<Boolean> after = new ArrayList<Boolean>();
		server.servlet(1, intercepted(after));

		// With a session already bound by the filter, the interceptor only joins it: afterwards it
		// is still bound and open, and the filter closes it later.
		assertEquals("true", start(filter(true)).execute(1).getContent());
		assertEquals("[true, true]", after.toString());
		awaitClosed(sessions.get(0));
	}

	/**
	 * The servlet as users register it: a Spring AOP proxy with the interceptor.
	 * An outer advice records, after the interceptor, whether a session is still
	 * bound and whether the servlet's session is still open.
	 */
	private MegaServlet intercepted(List<Boolean> after) {
		HibernateOpenSessionInViewInterceptor interceptor = new HibernateOpenSessionInViewInterceptor();
		interceptor.setSessionFactory(sessionFactory);
		ProxyFactory proxyFactory = new ProxyFactory(boundSession);
		// Advice added first is the outermost, so this code runs after the interceptor has
		// returned.
		proxyFactory.addAdvice((MethodInterceptor) invocation -> {
			Object result = invocation.proceed();
			after.add(TransactionSynchronizationManager.hasResource(sessionFactory));
			after.add(sessions.get(0).isOpen());
			return result;
		});
		// Added last, the interceptor sits directly around the servlet, inside the recording
		// advice.
		proxyFactory.addAdvice(interceptor);
		return (MegaServlet) proxyFactory.getProxy();
	}
}
