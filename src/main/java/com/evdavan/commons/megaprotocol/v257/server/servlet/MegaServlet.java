/*
 * Single callback that handles a request and writes its reply into the response.
 */
package com.evdavan.commons.megaprotocol.v257.server.servlet;

public interface MegaServlet {
    void process(MegaServletRequest request, MegaServletResponse response) throws Exception;
}
