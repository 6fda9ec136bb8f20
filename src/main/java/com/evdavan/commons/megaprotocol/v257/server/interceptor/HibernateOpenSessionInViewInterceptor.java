package com.evdavan.commons.megaprotocol.v257.server.interceptor;

import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServletRequest;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.HibernateAccessor;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Opens a Hibernate Session around each invocation, or joins one already open, and counts nested
 * joins on the request so that only the call that opened the Session closes it.
 */
public class HibernateOpenSessionInViewInterceptor extends HibernateAccessor implements MethodInterceptor {
    
    public static final String PARTICIPATE_SUFFIX = ".PARTICIPATE";
    
    private boolean singleSession = true;
    
    /**
     * Create a new HibernateOpenSessionInViewInterceptor.
     * Flush behavior will be set to FLUSH_NEVER.
     */
    public HibernateOpenSessionInViewInterceptor() {
        // With FLUSH_NEVER the session is read-only by default, and the flush after proceed does
        // nothing unless the flush mode is changed.
        setFlushMode(FLUSH_NEVER);
    }

    /**
     * Set whether to use a single session for the entire request processing.
     * @see #isSingleSession()
     */
    public void setSingleSession(boolean singleSession) {
        this.singleSession = singleSession;
    }
    
    
    /**
     * Return whether to use a single session for the entire request processing,
     * or rather deferred close mode.
     * <p>Default is "true": A single Hibernate Session is used for the entire request.
     * @see #setSingleSession(boolean)
     */
    protected boolean isSingleSession() {
        return singleSession;
    }
    

    public Object invoke(MethodInvocation invocation) throws Throwable {
    	
        SessionFactory sf = getSessionFactory();
        String participateAttributeName = getParticipateAttributeName();
        
        // Precondition: the first argument must be a MegaServletRequest, because the participation
        // counter lives in its attributes.
        MegaServletRequest request = (MegaServletRequest) invocation.getArguments()[0];
        
        // Session already bound or deferred close already active: participate only
        if ( (isSingleSession() && TransactionSynchronizationManager.hasResource(getSessionFactory()))
                || SessionFactoryUtils.isDeferredCloseActive(getSessionFactory())) {
            // Do not modify the Session: just mark the request accordingly.
            Integer count = (Integer) request.getAttribute(participateAttributeName);
            // The counter rises with each nested join. For example, two nested calls leave it at
            // 2.
            int newCount = (count != null ? count.intValue() + 1 : 1);
            request.setAttribute(getParticipateAttributeName(), new Integer(newCount));
        } 
        else {
	        if (sf != null) {
	            // single session mode
	            if (isSingleSession()) {
	                logger.debug("Opening single Hibernate Session in HibernateOpenSessionInViewInterceptor");
	                Session session = SessionFactoryUtils.getSession(sf, getEntityInterceptor(), getJdbcExceptionTranslator());
	                applyFlushMode(session, false);
	                // Binding makes this Session the thread's current one for data access inside
	                // proceed.
	                TransactionSynchronizationManager.bindResource(sf, new SessionHolder(session));
	            }
	            else {
	                // deferred close mode
	                SessionFactoryUtils.initDeferredClose(sf);
	            }
	        }
        }

        try {
            Object ret = invocation.proceed();
            
            // This runs only on a normal return. On an exception the Session is closed without a
            // flush.
            if (sf != null && isSingleSession()) {
                // single session mode
                SessionHolder sessionHolder =
                        (SessionHolder)TransactionSynchronizationManager.getResource(sf);
                
                logger.debug("Flushing single Hibernate Session in HibernateOpenSessionInViewInterceptor");
                try {
                    flushIfNecessary(sessionHolder.getSession(), false);
                }
                catch (HibernateException ex) {
                    // Converts the exception into Spring's DataAccessException hierarchy.
                    throw convertHibernateAccessException(ex);
                }
            }
            
            return ret;
        }
        finally {
            // Unbind at the end.
            if (sf != null) {
                // The counter is checked before unbinding, so a joining call only decrements it
                // and never closes the outer call's Session.
                Integer count = (Integer) request.getAttribute(participateAttributeName);
                if (count != null) {
                    // Do not modify the Session: just update the request attribute.
                    if (count.intValue() > 1) {
                        // For example, 2 becomes 1, and a later exit at 1 removes the attribute.
                        request.setAttribute(participateAttributeName, new Integer(count.intValue() - 1));
                    }
                    else {
                        request.removeAttribute(participateAttributeName);
                    }
                }
                else if (isSingleSession()) {
                    // single session mode
                    SessionHolder sessionHolder =
                            (SessionHolder) TransactionSynchronizationManager.unbindResource(getSessionFactory());
                    
                    logger.debug("Closing single Hibernate Session in HibernateOpenSessionInViewInterceptor");
                    SessionFactoryUtils.closeSession(sessionHolder.getSession());
                }
                else {
                    // deferred close mode
                    SessionFactoryUtils.processDeferredClose(getSessionFactory());
                }
            }
        }
    }

    /**
     * Return the name of the request attribute that counts the participating
     * invocations. Takes the toString() of the configured SessionFactory
     * and appends ".PARTICIPATE".
     * @see #getSessionFactory()
     */
    protected String getParticipateAttributeName() {
        // The name depends on the SessionFactory, so interceptors for different factories keep
        // separate counters on one request.
        return getSessionFactory().toString() + PARTICIPATE_SUFFIX;
    }
}
