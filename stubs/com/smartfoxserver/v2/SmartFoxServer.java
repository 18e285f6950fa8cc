// SmartFoxServer 2X stand-in: settings, thread pool, users, and the start of embedded Tomcat 9 with the endpoint.
package com.smartfoxserver.v2;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.entities.User;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;

import welvedor.ws.tomcat.shared.WSUpgradeRequestFilter;
import welvedor.ws.tomcat.websocket.SFS2XWSService;

public class SmartFoxServer
{
	private static SmartFoxServer instance;
	
	private final Executor systemThreadPool = Executors.newSingleThreadExecutor();
	private final Configurator configurator = new Configurator();
	private final UserManager userManager = new UserManager();

	public static void main(String[] args) throws LifecycleException
	{
		start().getServer().await();
	}

	// Builds the server from the settings and starts Tomcat
	public static Tomcat start() throws LifecycleException
	{
		BitSwarmEngine.init();
		instance = new SmartFoxServer();
		
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(Integer.getInteger("sfs.port", 8080));
		tomcat.getConnector();
		
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "default", new DefaultServlet());
		ctx.addServletMappingDecoded("/", "default");
		
		// The upgrade request filter goes ahead of Tomcat's websocket filter
		ctx.addServletContainerInitializer((classes, servletContext) -> servletContext
				.addFilter("upgradeRequest", new WSUpgradeRequestFilter())
				.addMappingForUrlPatterns(null, false, "/websocket"), null);
		ctx.addServletContainerInitializer(new WsSci(), Set.of(SFS2XWSService.class));
		
		tomcat.start();
		return tomcat;
	}

	public static List<String> getListSetting(String key)
	{
		return Arrays.stream(System.getProperty(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}

	public static SmartFoxServer getInstance()
	{
		return instance;
	}

	public Executor getSystemThreadPool()
	{
		return systemThreadPool;
	}

	public Configurator getConfigurator()
	{
		return configurator;
	}

	public UserManager getUserManager()
	{
		return userManager;
	}

	public static class Configurator
	{
		private final ServerSettings serverSettings = new ServerSettings();

		public ServerSettings getServerSettings()
		{
			return serverSettings;
		}
	}

	public static class ServerSettings
	{
		public final WebServerSettings webServer = new WebServerSettings();
	}

	public static class WebServerSettings
	{
		public boolean isWSActive = Boolean.parseBoolean(System.getProperty("sfs.wsActive", "true"));
		public List<String> allowedWebsocketOrigins = getListSetting("sfs.allowedOrigins");
	}

	public static class UserManager
	{
		// The stand-in has no login, so no session has a user
		public User getUserBySession(ISession session)
		{
			return null;
		}
	}
}
