/*
 * Collects a reply: a status code, an encoding, and content set as bytes or text or written
 * through a stream or writer.
 */
package com.evdavan.commons.megaprotocol.v257.server.servlet;

import java.io.OutputStream;
import java.io.PrintWriter;

public interface MegaServletResponse {
    
    void setStatus(int status);
    
    int getStatus();
    
    void setContent(byte[] content);
    
    void setContent(String content);
    
    OutputStream getOutputStream();
    
    void setEncoding(final String encoding);
    
    String getEncoding();
    
    PrintWriter getPrintWriter();
}
