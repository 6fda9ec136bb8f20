/*
 * Tests a MegaServer end to end, mostly through the MegaTemplate client, with servlets registered
 * under message ids before the server starts. They check dispatch by message id, the answer id of
 * request id plus one, the parsing of Params content, the 404 and 500 error answers, byte order
 * and encoding, socket options and Velocity-forwarded views. Other tests skip the template and
 * pair the codec halves with a raw MINA client, send a request body after a pause on a raw socket,
 * or point the client at a raw ServerSocket that sends a body late or cuts it short. Each test
 * gets a fresh server, and stop() closes it afterwards.
 */
package com.evdavan.commons.megaprotocol.v257.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evdavan.commons.megaprotocol.v257.client.MegaTemplate;
import com.evdavan.commons.megaprotocol.v257.client.Result;
import com.evdavan.commons.megaprotocol.v257.client.impl.Connection;
import com.evdavan.commons.megaprotocol.v257.client.impl.Head;
import com.evdavan.commons.megaprotocol.v257.client.impl.ResultImpl;
import com.evdavan.commons.megaprotocol.v257.server.BigEndianMegaProtocols;
import com.evdavan.commons.megaprotocol.v257.server.LitterEndianMegaProtocols;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.After;
import org.junit.Test;

public class ServletDispatchFilterTest {

	/**
	 * JUnit 4 builds a new test instance for each test method, so each test gets its own acceptor
	 * and Spring context.
	 */
	private final MegaServer server = new MegaServer(new NioSocketAcceptor());

	@After
	public void stop() {
		// Unbinding and closing the context after each test frees the port and drops the servlets
		// that the test registered.
		server.close();
	}

	private MegaTemplate start() throws Exception {
		// The server binds port 0 and start returns the real port, so the template must be built
		// from that return value; servlets have to be registered before this call.
		return new MegaTemplate("127.0.0.1", server.start(new BigEndianMegaProtocols(), null));
	}

	@Test
	public void sendsMessageIdToItsServletAndAnswersWithTheNextId() throws Exception {
		server.servlet(100, (request, response) -> {
			response.setStatus(7);
			response.setContent(request.getSourceId() + "->" + request.getDestId() + ": " + request.getContent());
		});
		// Message id 100 reaches the servlet registered as "mega:100", and the answer carries 101
		// and the status 7 that the servlet set as its success value.
		Result result = start().execute(100, "source", "dest", "hello");
		assertEquals(101, ((ResultImpl) result).getHeader(Head.MESSAGE_ID));
		assertEquals(7, result.getSuccess());
		assertEquals("source->dest: hello", result.getContent());
	}

	@Test
	public void readsParametersFromParamsContent() throws Exception {
		server.servlet(1, (request, response) -> response.setContent(request.getParameterNames() + " "
				+ Arrays.toString(request.getParameterValues("a")) + " " + request.getParameterValue("b")));
		// The servlet answers "[a, b] [1, 2] x y": names in first-seen order with duplicates
		// merged, both values of the repeated "a" in order, and "x y" with its space kept.
		String content = "<Params>\n<Param Name=\"a\" Value=\"1\"/>\n<Param Name=\"b\" Value=\"x y\"/>\n"
				+ "<Param Name=\"a\" Value=\"2\"/>\n</Params>";
		assertEquals("[a, b] [1, 2] x y", start().execute(1, content).getContent());
	}

	@Test
	public void answersErrors() throws Exception {
		server.servlet(1, (request, response) -> {
			throw new IllegalStateException("broken servlet");
		});
		MegaTemplate template = start();

		// No servlet is registered for id 9, so the answer is status 404 and its content names the
		// missing bean 'mega:9'.
		Result notFound = template.execute(9);
		assertEquals(404, notFound.getSuccess());
		assertTrue(notFound.getContent(), notFound.getContent().contains("'mega:9'"));

		// A servlet that throws gives status 500 with the exception's text and its stack frames as
		// the content.
		Result failed = template.execute(1);
		assertEquals(500, failed.getSuccess());
		assertTrue(failed.getContent(), failed.getContent().startsWith("java.lang.IllegalStateException: broken servlet"));
		assertTrue(failed.getContent(), failed.getContent().contains("\tat "));

		// The source id here has 33 characters, and execute rejects it with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> template.execute(1, "123456789012345678901234567890123", null, null));
	}

	@Test
	public void handsResultAndConnectionToListener() throws Exception {
		server.servlet(1, (request, response) -> response.setContent("done"));
		MegaTemplate template = start();
		// An array holds the values because the lambda may only capture effectively final locals.
		Object[] accepted = new Object[2];
		template.execute(1, null, (result, conn) -> {
			accepted[0] = result;
			accepted[1] = conn;
		});
		assertEquals("done", ((Result) accepted[0]).getContent());
		// The remote port of the listener's connection matches the template's port, so the
		// listener got the connection that carried this request.
		assertEquals(template.getPort(), ((Connection) accepted[1]).socket().getPort());
	}

	@Test
	public void speaksLittleEndianWithNonAsciiContent() throws Exception {
		// Ids 260 and 261 take more than one byte, so a byte-order mismatch between client and
		// server would change them; UTF-8 is set on the request, the response and the template so
		// the non-ASCII text comes back unchanged.
		server.servlet(260, (request, response) -> {
			request.setEncoding("UTF-8");
			response.setEncoding("UTF-8");
			response.setContent("echo " + request.getContent());
		});
		MegaTemplate template = new MegaTemplate("127.0.0.1", server.start(new LitterEndianMegaProtocols(), null), false);
		template.setEncoding("UTF-8");
		Result result = template.execute(260, "héllo 世界");
		assertEquals(261, ((ResultImpl) result).getHeader(Head.MESSAGE_ID));
		assertEquals("echo héllo 世界", result.getContent());
	}

	@Test
	public void appliesSocketOptionsToConnections() throws Exception {
		MegaTemplate template = start();
		// Options set before getConnection show up on the new socket; the finally block closes the
		// connection even when an assertion fails.
		template.getSocketOptions().setTcpNoDelay(true);
		template.getSocketOptions().setKeepAlive(true);
		template.getSocketOptions().setSoTimeout(4321);
		Connection conn = template.getConnection();
		try {
			Socket socket = conn.socket();
			assertTrue(socket.getTcpNoDelay());
			assertTrue(socket.getKeepAlive());
			assertEquals(4321, socket.getSoTimeout());
		} finally {
			conn.close();
		}
	}

	@Test
	public void rendersForwardedTemplates() throws Exception {
		// The request content is the view name, and the "name" attribute feeds the template.
		server.servlet(1, (request, response) -> {
			request.setAttribute("name", "World");
			request.forwardTo(request.getContent());
		});
		// The rootPath is the file-system path of the "/root" test resource, which holds the
		// templates that plain view names refer to.
		String rootPath = new File(getClass().getResource("/root").toURI()).getPath();
		MegaTemplate template = new MegaTemplate("127.0.0.1", server.start(new BigEndianMegaProtocols(), rootPath));

		assertEquals("Hello World, 1 + 2 = 3", template.execute(1, "hello").getContent().trim());
		// A view name with the "bcp:" prefix loads from the classpath and not from the rootPath.
		assertEquals("From the classpath, World", template.execute(1, "bcp:views/page").getContent().trim());
		// A missing view makes execute throw IOException; the next call shows that the server
		// still renders after that failure.
		assertThrows(IOException.class, () -> template.execute(1, "missing"));
		assertEquals("Hello World, 1 + 2 = 3", template.execute(1, "hello").getContent().trim());
	}

	/** A MINA client with RequestEncoder and ResponseDecoder as its codec. */
	private static IoSession connect(NioSocketConnector connector, int port) {
		// The client side uses the request encoder and the response decoder, mirroring the
		// server's codec.
		DemuxingProtocolCodecFactory clientCodec = new DemuxingProtocolCodecFactory();
		clientCodec.addMessageEncoder(MegaRequestImpl.class, new RequestEncoder<MegaRequestImpl>());
		clientCodec.addMessageDecoder(new ResponseDecoder());
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(clientCodec));
		// Read operations must be on, or session.read() would get no messages.
		connector.getSessionConfig().setUseReadOperation(true);
		connector.setHandler(new IoHandlerAdapter());
		return connector.connect(new InetSocketAddress("127.0.0.1", port)).awaitUninterruptibly().getSession();
	}

	@Test
	public void clientCodecHalvesAgreeWithServerHalves() throws Exception {
		server.servlet(100, (request, response) -> {
			response.setStatus(3);
			response.setContent(request.getSourceId() + "/" + request.getDestId() + "/" + request.getContent());
		});
		NioSocketConnector connector = new NioSocketConnector();
		try {
			IoSession session = connect(connector, start().getPort());
			MegaRequestImpl request = new MegaRequestImpl();
			request.setMessageId(100);
			// Sequence 42 has to come back unchanged in the response, as asserted below.
			request.setSequence(42);
			request.setSourceId("source");
			request.setDestId("dest");
			request.setContentBytes("body".getBytes("UTF-8"));
			session.write(request);
			MegaResponseImpl response = (MegaResponseImpl) session.read().awaitUninterruptibly().getMessage();
			assertEquals(101, response.getMessageId());
			assertEquals(42, response.getSequence());
			assertEquals(3, response.getStatus());
			assertEquals("source/dest/body", response.getContentAsString());
			session.close().awaitUninterruptibly();
		} finally {
			connector.dispose();
		}
	}

	@Test
	public void serverWaitsForARequestBodyThatComesInALaterRead() throws Exception {
		server.servlet(100, (request, response) -> response.setContent("echo " + request.getContent()));
		try (Socket socket = new Socket("127.0.0.1", start().getPort())) {
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			// An 80-byte request header in big-endian ints: 0x0101, content length 5, message id
			// 100 and the value 1, then zeros; the body follows 200 ms later, so the server must
			// wait for it.
			out.write(ByteBuffer.allocate(80).putInt(0x0101).putInt(5).putInt(100).putInt(1).array());
			out.flush();
			Thread.sleep(200);
			out.write("hello".getBytes("US-ASCII"));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			assertEquals(0x0101, in.readInt());
			// The second int of the response is the content length, here 10 for "echo hello", and
			// it sizes the buffer.
			byte[] content = new byte[in.readInt()];
			assertEquals(101, in.readInt());
			// Skips the last 8 bytes of the 20-byte response header, which puts the stream at the
			// body.
			in.skipBytes(8);
			in.readFully(content);
			assertEquals("echo hello", new String(content, "US-ASCII"));
		}
	}

	/** A server that writes a response header announcing 4 bytes, then "body", or only "bo" and closes. */
	private static ServerSocket rawServer(boolean cut) throws IOException {
		// Port 0 and a backlog of 1 on loopback: one client is enough.
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = serverSocket.accept()) {
				// Reads the request and discards it; the reply does not depend on it.
				socket.getInputStream().read(new byte[80]);
				// The 20-byte response header announces 4 content bytes and id 101, and the body
				// follows after a pause; the try-with-resources closes the socket, so a cut body
				// ends the stream after "bo".
				socket.getOutputStream().write(ByteBuffer.allocate(20).putInt(0x0101).putInt(4).putInt(101).array());
				socket.getOutputStream().flush();
				Thread.sleep(200);
				socket.getOutputStream().write((cut ? "bo" : "body").getBytes("US-ASCII"));
			} catch (Exception e) {
				// the test fails on its side
			}
		}).start();
		return serverSocket;
	}

	@Test
	public void clientsReadAResponseBodyThatComesInALaterReadAndRefuseACutOne() throws Exception {
		NioSocketConnector connector = new NioSocketConnector();
		try (ServerSocket serverSocket = rawServer(false)) {
			IoSession session = connect(connector, serverSocket.getLocalPort());
			session.write(new MegaRequestImpl());
			ReadFuture read = session.read();
			// Waits at most 5 seconds, so a decoder that never puts the body together fails the
			// test and does not hang it.
			assertTrue("no response", read.awaitUninterruptibly(5000));
			assertEquals("body", ((MegaResponseImpl) read.getMessage()).getContentAsString());
			session.close().awaitUninterruptibly();
		} finally {
			connector.dispose();
		}
		try (ServerSocket serverSocket = rawServer(true)) {
			// Only 2 of the 4 announced bytes arrive before the socket closes, so the template
			// throws IOException.
			assertThrows(IOException.class, () -> new MegaTemplate("127.0.0.1", serverSocket.getLocalPort()).execute(100));
		}
	}
}
