/*
 * Resolves resource paths to a filesystem path, a File or an InputStream, and holds a key-value
 * attribute map; requests reach it through getServletContext().
 */
package com.evdavan.commons.megaprotocol.v257.server.servlet;

import java.io.File;
import java.io.InputStream;

public interface ServletContext {
    
        String getRealPath(String path); 
        
        File getResource(String path);
        
        InputStream getResourceAsStream(String path);
        
        void setAttribute(String key, Object value);
        
        Object getAttribute(String key);
        
        Object removeAttribute(String key);
        
        void clearAttributes();

}
