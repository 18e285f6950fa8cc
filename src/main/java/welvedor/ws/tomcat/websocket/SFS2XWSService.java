/*
 * Bridges a Tomcat websocket endpoint to the SmartFoxServer BitSwarm engine for one client
 * connection. On open it checks that websockets are enabled, restores the client address and
 * Origin recorded at upgrade time, checks the origin, and registers a BitSwarm session. Binary
 * frames, whole or in parts, are gathered into one buffer, then the header is decoded, the size is
 * checked, the payload is decompressed if needed, and it is handed to the protocol codec on the
 * system thread pool. Outgoing writes are serialized: one asynchronous send runs at a time, and
 * the rest wait in a queue under the instance lock until the completion handler sends them.
 */
package welvedor.ws.tomcat.websocket;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.data.Packet;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.io.IProtocolCodec;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.ISessionManager;
import com.smartfoxserver.bitswarm.util.ByteUtils;
import com.smartfoxserver.bitswarm.util.IPUtil;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;
import com.smartfoxserver.bitswarm.websocket.WebSocketService;
import com.smartfoxserver.bitswarm.websocket.WebSocketStats;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.exceptions.ExceptionMessageComposer;
import com.smartfoxserver.v2.protocol.binary.DefaultPacketCompressor;
import com.smartfoxserver.v2.protocol.binary.PacketHeader;
import com.smartfoxserver.v2.protocol.binary.ProtocolUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.Executor;

import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welvedor.ws.tomcat.shared.ClientUpgradeParams;
import welvedor.ws.tomcat.shared.WSUpgradeRequestMap;

/**
 * By the JSR-356 default each connection gets its own endpoint instance, so the non-static fields
 * below hold one client's state.
 */
@ServerEndpoint("/websocket")
public class SFS2XWSService implements IWebSocketChannel
{
	private final Logger log;
	private static final int REQ_BUFFER_SIZE = 4096;
	private static final DefaultPacketCompressor comp = new DefaultPacketCompressor();
	
	// Main Server references
	private BitSwarmEngine engine;
	private SmartFoxServer sfs;
	private IConnectionFilter connFilter;
	private ISessionManager sessionManager;
	private WebSocketService webSocketService;
	private IProtocolCodec codec;
	private Executor systemThreadPool;
	private ByteBuffer bufferedRequest;
	private WebSocketStats webSocketStats;
	/**
	 * Size limit in bytes from the engine configuration; checkPacketSize applies it to both the
	 * declared packet length and the gathered fragment total.
	 */
	private int MAX_REQ_SIZE;
	private boolean isWSActive;
	private DomainOriginChecker originChecker;

	/**
	 * This queue and isWriting are guarded by the instance monitor; isWriting is true while an
	 * asynchronous send is in progress.
	 */
	private final LinkedList<byte[]> outgoingPacketQueue;
	private boolean isWriting;
	
	private Session wsSession;
	private ISession sfsSession;
	private SocketAddress localAddr;
	private SocketAddress remoteAddr;
	
	private String originHeaderParam;
	
	/**
	 * Looks up the server singletons when the endpoint is created, so the engine and its
	 * "webSocketEngine" service must already be running by then.
	 */
	public SFS2XWSService()
	{
		log = LoggerFactory.getLogger(getClass());
		isWriting = false;
		isWSActive = false;
		
		engine = BitSwarmEngine.getInstance();
		sfs = SmartFoxServer.getInstance();
		connFilter = engine.getSocketAcceptor().getConnectionFilter();
		sessionManager = engine.getSessionManager();
		systemThreadPool = sfs.getSystemThreadPool();
		
		// For outgoing queue management;
		outgoingPacketQueue = new LinkedList<>();
		
		MAX_REQ_SIZE = engine.getConfiguration().getMaxIncomingRequestSize();
		
		// Get websocket stats manager
		webSocketService = (WebSocketService)engine.getServiceByName("webSocketEngine");
		webSocketStats = webSocketService.getWebSocketStats();
		codec = webSocketService.getProtocolCodec();
		isWSActive = sfs.getConfigurator().getServerSettings().webServer.isWSActive;
		
		originChecker = new DomainOriginChecker(sfs.getConfigurator().getServerSettings().webServer.allowedWebsocketOrigins);
	}
	
	@OnOpen
	public void onOpenEvent(Session wsSession, EndpointConfig cfg)
	{
		// When websockets are disabled, the socket is closed before any session exists, so
		// onCloseEvent later returns early because sfsSession is null.
		if (!isWSActive)
		{
			closeWSSession(wsSession);
			return;
		}
		
		remoteAddr = IPExtractor.getRemoteAddress(wsSession);
		localAddr = IPExtractor.getLocalAddress(wsSession);
		// Must run after remoteAddr is set, because that address is the lookup key, and before
		// IPUtil.getIP, because it may replace remoteAddr with the IP and port recorded at
		// upgrade.
		checkUpgradeRequest();
		
		String remoteAddress = IPUtil.getIP(remoteAddr);
		
		String host = null;
		
		try
		{
			// A missing or malformed Origin leaves host null, and checkOrigin alone decides
			// whether null passes.
			host = new URL(originHeaderParam).getHost();
		}
		catch (MalformedURLException e)
		{
			// host stays null
		}
		// Check Origin against allowed URLs list
		if (!originChecker.checkOrigin(host))
		{
			closeWSSession(wsSession);
			log.warn("Websocket connection refused from unauthorized origin: " + host + ", " + remoteAddress);
			return;
		}
		
		// --- Proceed with user connection ---
		
		this.wsSession = wsSession;
		
		// The address is validated before a session is created, so a refused address never gets a
		// BitSwarm session; the refusal just closes the socket.
		try
		{
			// Add new address to anti-ddos filter (this can throw a security exception to avoid DDoS)
			connFilter.validateAndAddAddress(remoteAddress);
			
			// Create a new WS Session
			sfsSession = sessionManager.createWebSocketSession(this, remoteAddress);
			// With the partial-message handler below, binary messages larger than this arrive as
			// several calls with isComplete false.
			wsSession.setMaxBinaryMessageBufferSize(1024);
			
			// Add new session to BitSwarm
			sessionManager.addSession(sfsSession);
		}
		catch (RefusedAddressException error)
		{
			log.warn("Refused connection. " + error.getMessage());
			
			try 
			{
				wsSession.close();
			}
			catch (IOException ex)
			{
				log.warn("Error closing websocket session", ex);
			}
		}
	}
	
	@OnClose
	public void onCloseEvent(Session wsSession)
	{
		// Null when the open was refused or rejected, so there is nothing to unregister.
		if (sfsSession == null)
			return;
		
		// Mark as disconnected
		sfsSession.setConnected(false);
		
		try
		{
			sessionManager.onSocketDisconnected(sfsSession);
		}
		catch (IOException ex)
		{ 
			ExceptionMessageComposer emc = new ExceptionMessageComposer(ex);
			emc.setDescription("Error during websocket session close");
			log.warn(emc.toString());
		}
	}

	@OnMessage
	public void onDataEvent(byte[] data, boolean isComplete, Session session)
	{
		if (!isWSActive)
			return;
		
		// The first fragment allocates room for itself plus REQ_BUFFER_SIZE of headroom, so a
		// 1024-byte first piece gives a 5120-byte buffer.
		if (!isComplete)
		{
			if (bufferedRequest == null)
				bufferedRequest = ByteBuffer.allocate(data.length+REQ_BUFFER_SIZE);
			
			bufferIncomingData(data, isComplete);
		}
		else
		{
			try
			{
				// A message that arrives whole is wrapped without copying; otherwise the last
				// piece is appended and flip sets the limit to the bytes written and the position
				// to 0.
				if (bufferedRequest == null)
					bufferedRequest = ByteBuffer.wrap(data);
				else
				{
					bufferedRequest = bufferIncomingData(data, isComplete);
					bufferedRequest.flip();
				}
					
				processRequest(bufferedRequest, session);
			}
			finally
			{
				// Cleared even when processRequest throws, so the next message starts with an
				// empty buffer.
				bufferedRequest = null;
			}
		}
	}
	
	/**
	 * Appends a fragment, growing the buffer when it is full. Example: capacity 5120, 5000 bytes
	 * used, 1024 incoming, so expected size 6024; the new capacity is 10120 for a middle piece or
	 * exactly 6024 for the last one. The size check runs before the new buffer is allocated.
	 */
	private ByteBuffer bufferIncomingData(byte[] incoming, boolean isLast)
	{
		if (incoming.length > bufferedRequest.remaining())
		{
			int usedSize = bufferedRequest.capacity() - bufferedRequest.remaining();
			int expectedNewSize = usedSize + incoming.length;
			int newBufferSize = isLast ? expectedNewSize : expectedNewSize + REQ_BUFFER_SIZE;
			
			checkPacketSize(expectedNewSize);
	        
			ByteBuffer oldBuffer = bufferedRequest;
			bufferedRequest = ByteBuffer.allocate(newBufferSize);
			// Copies from the backing array, which exists because every gathering buffer comes
			// from ByteBuffer.allocate.
			bufferedRequest.put(oldBuffer.array(), 0, usedSize);
			bufferedRequest.put(incoming);
		}
		else
		{
			bufferedRequest.put(incoming);
		}
		
		return bufferedRequest;
	}
	
	@OnError
	public void onErrorEvent(Throwable error)
	{
		// Closes the socket, then runs the close logic directly so the BitSwarm session is marked
		// disconnected.
		if (wsSession != null && wsSession.isOpen())
			closeWSSession(wsSession);
			
		onCloseEvent(wsSession);
	}

	// Read the actual data and prepare packet for BitSwarm-Core
	private void processRequest(ByteBuffer bb, Session session)
	{
		// The first byte carries the flags: whether the payload is compressed and whether the
		// length field uses four bytes or two.
		byte headerByte = bb.get();
		PacketHeader ph = ProtocolUtils.decodeFirstHeaderByte(headerByte);
		
		// Get length
		int size = getPacketSize(bb, ph.isBigSized());
		// Keeps the on-wire size so the debug log can show it next to the uncompressed size.
		int originalSize = size;

		 // Check size
        checkPacketSize(size);
		
		// Allocate binary array
		byte[] binData = new byte[size];
		bb.get(binData); // read it all
		
		try 
		{
			// Uncompress if necessary
			if (ph.isCompressed())
			{
				binData = comp.uncompress(binData);
				size = binData.length;
			}
			
			// Increment global stats
			webSocketStats.addReadBytes(size);
			webSocketStats.addReadPackets(1);
			
			// The packet goes to WSIOExecutor on the system thread pool, so codec work does not
			// run on the container's receiving thread.
			IPacket packet = new Packet();
			packet.setData(binData);
			packet.setSender(sfsSession);
			packet.setOriginalSize(size);
			packet.setTransportType(TransportType.TCP);

			if (log.isDebugEnabled())
			{
				if (ph.isCompressed())
					log.debug(String.format(" (cmp: %sb / %sb)", originalSize, size));

				if (binData.length < 2048)
					log.debug(ByteUtils.fullHexDump(binData));
			}

			// Dispatch request to the next layer
			systemThreadPool.execute(new WSIOExecutor(packet));
		}
		catch (Exception ex)
		{
			ExceptionMessageComposer emc = new ExceptionMessageComposer(ex);
			emc.setDescription("Error during websocket data read");
			log.warn(emc.toString());
		}
	}
	
	/**
	 * Big-sized packets use a four-byte int; otherwise two bytes are read as an unsigned
	 * big-endian short, so 0x01 0x2C gives 1*256+44 = 300.
	 */
	private int getPacketSize(ByteBuffer bb, boolean isBigSize)
	{
		if (isBigSize)
			return bb.getInt();
		
		// Unsigned short
		int msb=(bb.get() & 0xff);
		int lsb=(bb.get() & 0xff);
		
		return msb*256+lsb; // convert MSB and LSB to 0-64k  number range
	}

	@Override
	public SocketAddress getLocalAddress()
	{
		return localAddr;
	}

	@Override
	public SocketAddress getRemoteAddress()
	{
		return remoteAddr;
	}

	@Override
	public ISession getSFSSession()
	{
		return sfsSession;
	}

	@Override
	public Object getWSSession()
	{
		return wsSession;
	}

	/**
	 * Synchronized with the completion handler; when the socket is already closed the message is
	 * dropped.
	 */
	@Override
	public synchronized void write(byte[] message)
	{
		if (wsSession.isOpen())
		{
			if (isWriting)
			{
				/*
				 * when data is being written add the message to a queue 
				 * so that we can maintain the same delivery order as messages
				 * are received
				 */
				outgoingPacketQueue.addLast(message);
			}
			else
			{
			   isWriting = true;
			   _write(message);
			}
		}
	}
	
	/**
	 * Callers must hold the instance monitor and have set isWriting, which keeps a single send in
	 * progress.
	 */
	private void _write(byte[] message)
	{
		wsSession.getAsyncRemote().sendBinary(ByteBuffer.wrap(message), new WriteOpHandler());
	}
	
	/**
	 * Text messages are not sent on this channel.
	 */
	@Override
	public void write(String message) {}

	@Override
	public void close()
	{
		closeWSSession(wsSession);
	}
	
	/**
	 * Handle the completion callback of an asynchronous write
	 */
	private class WriteOpHandler implements SendHandler
	{
		/**
		 * Runs after each asynchronous send and starts at most one queued send, keeping messages
		 * in order. A failed send is only logged, and the queue keeps draining; isWriting is
		 * cleared only when the queue is empty.
		 */
		@Override
		public void onResult(SendResult result)
		{
			// Check for errors
			if (!result.isOK())
				log.warn("Error writing to client: " + getSFSSession(), result.getException());
			
			// Write queued packets
			synchronized(SFS2XWSService.this)
			{
				if (!outgoingPacketQueue.isEmpty())
				{
					byte[] payload = outgoingPacketQueue.removeFirst();
					_write(payload);
				}
				else
					isWriting = false;
			}
		}
	}
	
	private final class WSIOExecutor implements Runnable
	{
		private final IPacket packet;
		
		public WSIOExecutor(IPacket packet)
		{
			this.packet = packet;
		}

		@Override
		public void run()
		{
			codec.onPacketRead(packet);
		}
	}
	
	private void closeWSSession(Session session)
	{
		try 
		{
			session.close();
		}
		catch (IOException ex)
		{
			log.warn("Error closing websocket session", ex);
		}
	}
	
	/**
	 * Counts a dropped packet and throws. The size shown is whole kilobytes above 1024 bytes, so
	 * 5000 prints "4KB", and raw bytes otherwise.
	 */
	private void checkPacketSize(int size)
	{
		if (size > MAX_REQ_SIZE)
		{
			// User lookup only names the sender in the message; when it is null, the session is
			// shown instead.
			User user = sfs.getUserManager().getUserBySession(sfsSession);
		
			String message = String.format("Refused WebSocket request. Too large: %s, From: %s ",
					(size > 1024 ? (size/1024) + "KB" : size),
					(user != null ? user : sfsSession)
					);
			
			webSocketStats.addDroppedInPacket(); // update stats
			
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Drops the first character of remoteAddr.toString(), the '/' in the "/ip:port" form, to build
	 * the upgrade-map key.
	 */
	private void checkUpgradeRequest()
	{
		// Check param
		String remoteIpAndPort = remoteAddr.toString().substring(1);
		
		// removeAddress takes the entry out of the map, so each recorded upgrade is used by only
		// one connection.
		ClientUpgradeParams upgradeParams = WSUpgradeRequestMap.getInstance().removeAddress(remoteIpAndPort);
		if (upgradeParams != null)
		{
			originHeaderParam = upgradeParams.getOrigin();
			
			// A port of -1 means none was recorded, so the socket's own port is kept.
			if (upgradeParams.getIp() != null)
				remoteAddr = new InetSocketAddress
				(
						upgradeParams.getIp(),
						(upgradeParams.getPort() != -1 ? upgradeParams.getPort() : IPUtil.getPort(remoteAddr))
				);
		}
		else
			log.warn("Upgradre request data not found for: " + remoteIpAndPort);
	}

}
