/*
 * In-memory request: protocol header fields filled by the decoder, raw body bytes, and
 * servlet-style views over them. The body is turned into text with the current charset and cached,
 * and <Param> entries are parsed from that text on first access. Attributes, the forward target
 * and the servlet context are per-request scratch state that the decoder never fills.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

import com.evdavan.commons.megaprotocol.v257.server.base.AbstractMessage;
import com.evdavan.commons.megaprotocol.v257.server.servlet.MegaServletRequest;
import com.evdavan.commons.megaprotocol.v257.server.servlet.ServletContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MegaRequestImpl extends AbstractMessage implements MegaServletRequest {

    private static final long serialVersionUID = -940833727168119141L;
    private int messageId;
    private int sequence;
    private String sourceId;
    private String destId;
    /**
     * Starts empty, so getContent and getInputStream work before any body is set; a request
     * decoded with body length 0 keeps this array.
     */
    private byte[] contentBytes = new byte[0];
    private Charset charset = Charset.defaultCharset();
    /**
     * Cached text together with the charset used to make it. getContent rebuilds the text only
     * when setEncoding has changed the charset.
     */
    private transient String cachedContent;
    private transient Charset cachedContentCharset;

    private ByteArrayInputStream inputStream;
    /**
     * Captures the Name and Value attributes of one <Param> element per match; '.' does not cross
     * line breaks, so each match stays within one line.
     */
    private final static Pattern PATTERN = Pattern.compile("<Param\\s*Name=\"(.*)\"\\s*Value=\"(.*)\"");
    /**
     * Null until the first parameter lookup. paramNames keeps the first-seen order of names, while
     * params maps each name to all of its values.
     */
    private Map<String, String[]> params;
    private List<String> paramNames;
    private Map<String, Object> attributes;
    private String forward;

    private ServletContext servletContext;
    private InetSocketAddress remoteAddress;

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public byte[] getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(byte[] content) {
        this.contentBytes = content;
    }

    /**
     * Charset.forName throws for unknown or illegal names, and the charset is left unchanged in
     * that case.
     */
    public void setEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    public String getEncoding() {
        return charset.name();
    }

    /**
     * The cache is checked by charset identity, so after setEncoding("UTF-8") the next call
     * decodes the bytes again. A later setContentBytes does not clear the cache.
     */
    public String getContent() {
        if (cachedContent != null &&
                cachedContentCharset == charset)
            return cachedContent;

        try {
            cachedContent = new String(getContentBytes(), charset.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cachedContentCharset = charset;
        return cachedContent;
    }

    /**
     * Created once and then reused, so every caller shares the same read position; bytes set later
     * are not seen by an existing stream.
     */
    public synchronized InputStream getInputStream() {
        if (inputStream == null)
            inputStream = new ByteArrayInputStream(getContentBytes());
        return inputStream;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Returns null when the name is absent, an empty string for an empty value array, and
     * otherwise the first value in document order.
     */
    public String getParameterValue(String name) {
        extractParams(false);
        String[] values = params.get(name);
        if (values == null)
            return null;
        if (values.length == 0)
            return "";
        return values[0];
    }

    public String[] getParameterValues(String name) {
        extractParams(false);
        return params.get(name);
    }

    public List<String> getParameterNames() {
        extractParams(false);
        return paramNames;
    }

    /**
     * Only empties an existing map; no map is created here.
     */
    public void clearAttributes() {
        if (attributes != null) {
            attributes.clear();
        }
    }

    public Object getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    public Object removeAttribute(String name) {
        return attributes == null ? null : attributes.remove(name);
    }

    /**
     * The map is created on the first put; until then getAttribute and removeAttribute return
     * null.
     */
    public synchronized void setAttribute(String name, Object value) {
        if (attributes == null)
            attributes = new HashMap<String, Object>();
        attributes.put(name, value);
    }

    @Override
    public void forwardTo(String forward) {
        this.forward = forward;
    }

    @Override
    public String getFoward() {
        return forward;
    }

    public String toString() {
        return new StringBuilder(String.valueOf(getSequence())).append(": messageId=")
                .append(getMessageId()).append("; sourceId=")
                .append(getSourceId()).append("; destId=")
                .append(getDestId()).append("; content=")
                .append(getContent()).toString();
    }

    /**
     * Copies only the protocol fields and the encoding. The body array is shared rather than
     * duplicated, and attributes, parameters, the forward target, the servlet context and the
     * remote address stay behind.
     */
    public void copyTo(MegaRequestImpl processedResquest) {
        processedResquest.setContentBytes(this.getContentBytes());
        processedResquest.setEncoding(this.getEncoding());
        processedResquest.setDestId(this.getDestId());
        processedResquest.setMessageId(this.getMessageId());
        processedResquest.setSequence(this.getSequence());
        processedResquest.setSourceId(this.getSourceId());
    }

    /**
     * Every call in this class passes false, so parameters are parsed once on first access and
     * later content changes are not reflected. Without a <Params> tag the result is an empty map
     * and an empty name list.
     */
    private void extractParams(boolean force) {
        if (!force && params != null)
            return;

        Map<String, String[]> params = new HashMap<String, String[]>();
        ArrayList<String> paramNames = new ArrayList<String>();
        String name;
        String value;
        // Matching is limited to the text from the <Params> tag up to the closing tag found after
        // it.
        int begin = getContent().indexOf("<Params>");
        if (begin != -1) {
            int end = getContent().indexOf("</Params>", begin) + 1;
            Matcher matcher = PATTERN.matcher(getContent().subSequence(begin, end));
            while (matcher.find()) {
                name = matcher.group(1);
                value = matcher.group(2);
                if (!paramNames.contains(name)) {
                    paramNames.add(name);
                }
                // A repeated name grows its array by one. Example: a=1 and then a=2 gives
                // {"1","2"}, while paramNames holds "a" only once.
                String[] values = params.get(name);
                if (values == null) {
                    params.put(name, new String[]{value});
                } else {
                    String[] values2 = new String[values.length + 1];
                    for (int i = 0; i < values.length; i++) {
                        values2[i] = values[i];
                    }
                    values2[values.length] = value;
                    params.put(name, values2);
                }
            }
        }

        // Both fields are assigned only after parsing finishes, so a partially built map is never
        // published.
        this.params = params;
        this.paramNames = paramNames;
    }

}
