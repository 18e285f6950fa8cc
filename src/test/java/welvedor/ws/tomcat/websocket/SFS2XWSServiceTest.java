/*
 * Each test starts the embedded server with its sfs.* system properties. It opens real websocket
 * connections to /websocket with the JDK HttpClient and checks the framed answers, session
 * bookkeeping, origin and size checks and forwarded addresses. The properties must be set before
 * SmartFoxServer.start, because the engine and settings read them when they are built. stop shuts
 * Tomcat down and clears the properties, so each test starts from defaults.
 */
package welvedor.ws.tomcat.websocket;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.*;
import com.smartfoxserver.bitswarm.util.IPUtil;
import com.smartfoxserver.bitswarm.websocket.WebSocketService;
import com.smartfoxserver.v2.SmartFoxServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.DeflaterOutputStream;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.*;

class SFS2XWSServiceTest
{
	private static final byte[] DATA = {1, 2, 3};
	private Tomcat tomcat;

	@Test
	void connectAndCloseSession() throws Exception
	{
		ISessionManager sessions = start();
		Client client = new Client();
		// echo waits for the answer, so the session is registered before it is read below.
		client.echo(0x80, DATA);
		ISession session = sessions.getAllSessions().get(0);
		assertEquals("127.0.0.1", session.getIP());
		client.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		client.closed.get(5, SECONDS);
		// Gives the server time to finish its disconnect handling after the close handshake.
		Thread.sleep(500);
		assertFalse(session.isConnected());
		assertTrue(sessions.getAllSessions().isEmpty());
	}

	@Test
	void answersPlainBigCompressedAndPartialPackets() throws Exception
	{
		start();
		Client client = new Client();
		byte[] large = new byte[3000];
		new Random().nextBytes(large);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(zipped))
		{
			out.write(large);
		}
		assertArrayEquals(packet(0x80, DATA), client.echo(0x80, DATA));
		// 0x88 sets the big-sized bit, so the request carries a 4-byte length, but the expected
		// answer still uses 0x80 and a 2-byte size.
		assertArrayEquals(packet(0x80, DATA), client.echo(0x88, DATA));
		// 0xA0 marks the payload as compressed, and the 3000 bytes are expected back inflated.
		assertArrayEquals(packet(0x80, large), client.echo(0xA0, zipped.toByteArray()));
		assertArrayEquals(packet(0x80, large), client.echo(0x80, large));
	}

	@Test
	void answersInOrder() throws Exception
	{
		start();
		Client client = new Client();
		// Sizes from 50 to 1450 bytes are sent without waiting, and the answers must come back in
		// the same order.
		for (int i = 1; i < 30; i++)
			client.send(0x80, new byte[i * 50]);
		for (int i = 1; i < 30; i++)
			assertArrayEquals(packet(0x80, new byte[i * 50]), client.answers.poll(5, SECONDS));
	}

	@Test
	void tooLargePacketClosesAndIsDropped() throws Exception
	{
		start("sfs.maxRequestSize", "100");
		Client client = new Client();
		// 101 data bytes exceed the 100-byte limit, so the connection is expected to close and one
		// dropped packet to be counted.
		client.send(0x80, new byte[101]);
		client.closed.get(5, SECONDS);
		WebSocketService service = (WebSocketService) BitSwarmEngine.getInstance().getServiceByName("webSocketEngine");
		assertEquals(1, service.getWebSocketStats().getDroppedInPackets());
	}

	@Test
	void inactiveClosesAtOpen() throws Exception
	{
		start("sfs.wsActive", "false");
		new Client().closed.get(5, SECONDS);
	}

	@Test
	void checksOriginOfUpgradeRequest() throws Exception
	{
		start("sfs.allowedOrigins", "game.example.com,*.example.org");
		// These are expected to pass: case and port are ignored, and *.example.org also admits
		// example.org itself.
		for (String origin : List.of("http://game.example.com", "http://GAME.example.com:8080", "http://a.example.org", "http://example.org"))
			assertArrayEquals(packet(0x80, DATA), new Client("Origin", origin).echo(0x80, DATA));
		// These are expected to be refused: a subdomain of a strict entry, a suffix without the
		// dot, and an Origin that cannot be parsed.
		for (String origin : List.of("http://evil.com", "http://a.game.example.com", "http://badexample.org", "not a url"))
			new Client("Origin", origin).closed.get(5, SECONDS);
		// With a list configured, a request without an Origin header is refused.
		new Client().closed.get(5, SECONDS);
	}

	@Test
	void registersForwardedAddress() throws Exception
	{
		ISessionManager sessions = start("sfs.bannedAddresses", "203.0.113.9");
		new Client("X-Forwarded-For", "203.0.113.7").echo(0x80, DATA);
		ISession session = sessions.getAllSessions().get(0);
		assertEquals("203.0.113.7", session.getIP());
		assertEquals("203.0.113.7", IPUtil.getIP(session.getChannel().getRemoteAddress()));
		// The banned forwarded address is refused, and the connection closes.
		new Client("X-Forwarded-For", "203.0.113.9").closed.get(5, SECONDS);
	}

	private ISessionManager start(String... settings) throws Exception
	{
		for (int i = 0; i < settings.length; i += 2)
			System.setProperty(settings[i], settings[i + 1]);
		// Port 0 lets Tomcat pick a free port, and Client reads it back from the connector.
		System.setProperty("sfs.port", "0");
		tomcat = SmartFoxServer.start();
		return BitSwarmEngine.getInstance().getSessionManager();
	}

	@AfterEach
	void stop() throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("sfs."));
	}

	private static byte[] packet(int header, byte[] data)
	{
		// Room for one header byte and a length of up to 4 bytes; copyOf trims the buffer to the
		// final position. For example, 0x80 with 3 data bytes gives 1 + 2 + 3 = 6 bytes, while the
		// 0x08 bit selects a 4-byte length.
		ByteBuffer packet = ByteBuffer.allocate(data.length + 5).put((byte) header);
		if ((header & 0x08) != 0)
			packet.putInt(data.length);
		else
			packet.putShort((short) data.length);
		return Arrays.copyOf(packet.put(data).array(), packet.position());
	}

	private class Client implements WebSocket.Listener
	{
		final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
		final CompletableFuture<Integer> closed = new CompletableFuture<>();
		final ByteArrayOutputStream part = new ByteArrayOutputStream();
		final WebSocket ws;

		Client(String... headers)
		{
			WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
			for (int i = 0; i < headers.length; i += 2)
				builder.header(headers[i], headers[i + 1]);
			ws = builder.buildAsync(URI.create("ws://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/websocket"), this).join();
		}

		void send(int header, byte[] data)
		{
			ws.sendBinary(ByteBuffer.wrap(packet(header, data)), true).join();
		}

		byte[] echo(int header, byte[] data) throws InterruptedException
		{
			send(header, data);
			return answers.poll(5, SECONDS);
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last)
		{
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			part.writeBytes(bytes);
			if (last)
			{
				// Fragments build up in part until the last one arrives, and then the whole
				// message is queued and the buffer reset.
				answers.add(part.toByteArray());
				part.reset();
			}
			// Requests the next message; without this call the JDK WebSocket delivers nothing
			// more.
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int code, String reason)
		{
			closed.complete(code);
			return null;
		}
	}
}
