package com.evdavan.commons.megaprotocol.v257.server.impl.hibernate3;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.TrafficMask;
import org.apache.mina.core.write.WriteRequest;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateAccessor;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Filter that binds a Hibernate Session to the thread for the entire processing
 * of the request.
 * 
 * 
 * <ul>
 * <li>a {@code singleSession} mode (default), binding one Hibernate Session to
 * the entire request. In this mode, the filter is translating Hibernate
 * exceptions through the
 * {@link org.springframework.orm.hibernate3.SessionFactoryUtils} rules.
 * <li> a "non-singleSession" mode, not binding a Hibernate Session to the
 * thread, but rather just using a deferred close
 * ({@link SessionFactoryUtils#initDeferredClose}) for the entire request.
 * {@link SessionFactoryUtils#processDeferredClose} will not commit any
 * transactions that might have been started. In order to use this mode, switch
 * the {@link #setSingleSession "singleSession"} property to "false".
 * </ul>
 */
public class OpenSessionInViewFilter extends HibernateAccessor implements IoFilter {

	/**
	 * Suffix that gets appended to the SessionFactory toString representation
	 * for the "participate in existing session handling" session attribute.
	 * 
	 * @see #getParticipateAttributeName
	 */
	public static final String PARTICIPATE_SUFFIX = ".PARTICIPATE";

	private boolean singleSession = true;

	/**
	 * Create a new OpenSessionInViewFilter, setting the flush mode to
	 * FLUSH_NEVER.
	 * 
	 * @see #setFlushMode
	 */
	public OpenSessionInViewFilter() {
		// Default is no eager flushing: Assuming primarily reads within
		// transactions that get committed.
		setFlushMode(FLUSH_NEVER);
	}

	/**
	 * Set whether to use a single session for each request. Default is "true".
	 * <p>
	 * If set to "false", each data access operation or transaction will use its
	 * own session. Each of those sessions will be registered for deferred
	 * close.
	 * 
	 * @see #setFlushMode
	 */
	public void setSingleSession(boolean singleSession) {
		this.singleSession = singleSession;
	}

	/**
	 * Return whether to use a single session for each request.
	 */
	protected boolean isSingleSession() {
		return this.singleSession;
	}

	/**
	 * Only validates the accessor when a SessionFactory has been set.
	 */
	public void afterPropertiesSet() {
		if (getSessionFactory() != null)
			super.afterPropertiesSet();
	}

	/**
	 * Without a SessionFactory nothing is bound and the message is simply passed on.
	 */
	public void messageReceived(NextFilter nextFilter, IoSession ioSession, Object message) throws Exception {
		if (getSessionFactory() != null) {
			// Marks that this filter opened or joined a session for this message. afterCompletion
			// acts only when it finds and removes this marker.
			ioSession.setAttribute("openSessionInView", Boolean.TRUE);
			// Participate in existing Hibernate session, if any.
			if (isSingleSession() && TransactionSynchronizationManager.hasResource(getSessionFactory())
					|| SessionFactoryUtils.isDeferredCloseActive(getSessionFactory())) {
				// do not modify the Session: just set the participate flag
				String participateAttributeName = getParticipateAttributeName();
				// && binds tighter than ||. A join happens when single-session mode already has a
				// session bound, or when a deferred close is active in either mode.
				Integer count = (Integer) ioSession.getAttribute(participateAttributeName);
				// Counts nested joins: the first stores 1, a second stores 2. afterCompletion
				// decrements the count and removes the attribute once it reaches 1.
				int newCount = (count != null ? count.intValue() + 1 : 1);
				ioSession.setAttribute(getParticipateAttributeName(), new Integer(newCount));
			}

			else if (isSingleSession()) {
				logger.debug("Opening single Hibernate Session in OpenSessionInViewFilter");
				// Binds the session to the current thread under the factory key, so data access in
				// later filters and servlets finds it. It stays bound until afterCompletion
				// unbinds it.
				Session session = SessionFactoryUtils.getSession(getSessionFactory(), getEntityInterceptor(), getJdbcExceptionTranslator());
				applyFlushMode(session, false);
				TransactionSynchronizationManager.bindResource(getSessionFactory(), new SessionHolder(session));
			}

			else {
				// Sessions opened during this message are closed together by processDeferredClose
				// in afterCompletion.
				SessionFactoryUtils.initDeferredClose(getSessionFactory());
			}
		}
		try {
			nextFilter.messageReceived(ioSession, message);
			// The flush is attempted only after the rest of the chain returned normally. Whether
			// it writes anything depends on the configured flush mode.
			if (getSessionFactory() != null && isSingleSession()) {
				SessionHolder sessionHolder = (SessionHolder) TransactionSynchronizationManager.getResource(getSessionFactory());
				logger.debug("Flushing single Hibernate Session in OpenSessionInViewFilter");
				try {
					flushIfNecessary(sessionHolder.getSession(), false);
				}
				catch (HibernateException ex) {
					// Hibernate failures are rethrown as Spring data access exceptions.
					throw convertHibernateAccessException(ex);
				}
			}
		} finally {
			// Runs on every path, so the session is released even when a later filter throws.
			afterCompletion(nextFilter, ioSession, null);
		}
	}

	public void messageSent(NextFilter nextFilter, IoSession ioSession, WriteRequest writeRequest) throws Exception {
		nextFilter.messageSent(ioSession, writeRequest);
	}

	public void sessionClosed(NextFilter nextFilter, IoSession ioSession) throws Exception {
		// Cleans up if the connection closes mid-message. The marker check makes this a no-op when
		// messageReceived already completed.
		afterCompletion(nextFilter, ioSession, null);
		nextFilter.sessionClosed(ioSession);
	}

	public void afterCompletion(NextFilter nextFilter, IoSession ioSession, Throwable ex) throws Exception {
		// Removing the marker means a second call for the same message does nothing.
		if (ioSession.removeAttribute("openSessionInView") == null)
			return;
		String participateAttributeName = getParticipateAttributeName();
		Integer count = (Integer) ioSession.getAttribute(participateAttributeName);
		if (count != null) {
			// Do not modify the Session: just clear the marker.
			if (count.intValue() > 1) {
				ioSession.setAttribute(participateAttributeName, new Integer(count.intValue() - 1));
			} else {
				ioSession.removeAttribute(participateAttributeName);
			}
		}

		else if (isSingleSession()) {
			// single session mode
			SessionHolder sessionHolder = (SessionHolder) TransactionSynchronizationManager.unbindResource(getSessionFactory());
			// The session is unbound before it is closed, so no closed session stays registered
			// under the factory key.
			logger.debug("Closing single Hibernate Session in OpenSessionInViewFilter");
			SessionFactoryUtils.closeSession(sessionHolder.getSession());
		}

		else {
			SessionFactoryUtils.processDeferredClose(getSessionFactory());
		}
	}

	/**
	 * Return the name of the session attribute that counts participation in an
	 * existing Hibernate session: the toString representation of the
	 * SessionFactory followed by {@link #PARTICIPATE_SUFFIX}.
	 */
	protected String getParticipateAttributeName() {
		// Keyed by factory, so filters using different factories keep separate counts.
		return getSessionFactory().toString() + PARTICIPATE_SUFFIX;
	}

	/**
	 * Lifecycle hooks and the remaining events only pass through. Only message receipt and session
	 * close touch Hibernate state.
	 */
	public void init() throws Exception {}

	public void destroy() throws Exception {}

	public void onPreAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception {

	}

	public void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception {

	}

	public void onPreRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception {

	}

	public void onPostRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception {

	}

	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception {
		nextFilter.sessionCreated(session);
	}

	public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception {
		nextFilter.sessionOpened(session);
	}

	public void exceptionCaught(NextFilter nextFilter, IoSession ioSession, Throwable ex) throws Exception {
		nextFilter.exceptionCaught(ioSession, ex);
	}

	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception {
		nextFilter.sessionIdle(session, status);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
		nextFilter.filterWrite(session, writeRequest);
	}

	public void filterClose(NextFilter nextFilter, IoSession session) throws Exception {
		nextFilter.filterClose(session);
	}

	public void filterSetTrafficMask(NextFilter nextFilter, IoSession session, TrafficMask trafficMask) throws Exception {
		nextFilter.filterSetTrafficMask(session, trafficMask);
	}
}
