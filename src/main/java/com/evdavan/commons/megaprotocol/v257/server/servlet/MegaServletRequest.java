/*
 * Describes one incoming message: sender address, message id, sequence, source and destination
 * ids, content as bytes and as text, and named parameters, plus an attribute map for this request.
 */
package com.evdavan.commons.megaprotocol.v257.server.servlet;

import java.net.InetSocketAddress;
import java.util.List;

public interface MegaServletRequest {
    
    InetSocketAddress getRemoteAddress();
    
    int getMessageId();
    
    int getSequence();
    
    String getSourceId();
    
    String getDestId();
    
    byte[] getContentBytes();
    
    void setEncoding(final String encoding);
    
    String getEncoding();
    
    String getContent();
    
    String getParameterValue(String key);
    
    String[] getParameterValues(String key);
    
    List<String> getParameterNames();
    
    /**
     * HibernateOpenSessionInViewInterceptor stores its nested-call counter here as an Integer
     * attribute.
     */
    void setAttribute(String key, Object value);
    
    Object getAttribute(String key);
    
    Object removeAttribute(String key);
    
    void clearAttributes();
    
    void forwardTo(String path);
    String getFoward();
    
    ServletContext getServletContext();
}
