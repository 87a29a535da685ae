/*
 * Standalone entry point that looks up the scheduler bean and serves job-fire requests over a MINA
 * socket acceptor. main builds the server, which reads its port from a system property, then
 * fetches the scheduler, then binds the acceptor. The acceptor uses an HTTP codec, a logging
 * filter and a handler that passes each decoded request to a default job event processor.
 */
package com.zentalin.glue.scheduling.server;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.scheduling.PosJobScheduler;
import com.zentalin.glue.scheduling.remote.PosDefaultJobEventProcessor;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.filter.LoggingFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class PosGlueSchedulerHttpServer {

	private static int defaultPort = 8805;
	public static final String VERSION_STRING = "GlueScheduler HttpServer 1.0";
	protected static final PosLog log = PosLogFactory
			.getLogger(PosGlueSchedulerHttpServer.class);

	private PosJobScheduler scheduler;
	private int port = defaultPort;

	public PosGlueSchedulerHttpServer() {

		// A value such as "9000" replaces the default, and a missing or empty property keeps 8805.
		// A non-numeric value like "abc" throws inside the try, is logged and also falls back to
		// 8805.
		String serverPort = System.getProperty("glue.scheduler.server.port");
		try {
			if (serverPort != null && serverPort.length() > 0)
				port = Integer.valueOf(serverPort);
		} catch (Exception e) {
			log.logError("Fail to configure server port:" + serverPort);
			log.logError("so, default server port is configured :" + defaultPort);
			port = defaultPort;
		}
	}

	public static void main(String args[]) {

		try {
			PosGlueSchedulerHttpServer httpServer = new PosGlueSchedulerHttpServer();
			httpServer.runGlueScheduler();
			httpServer.runGlueHttpServer(httpServer.port);
		} catch (Throwable e) {
			log.logFatal("Fail to execute GlueSchedulerHttpServer:"
					+ e.getMessage(), e);
			// Any failure during lookup or bind, including a port already in use, ends the process
			// with exit status -1.
			System.exit(-1);
		}
	}

	/**
	 * Must run before runGlueHttpServer, because the processor built at bind time takes whatever
	 * scheduler this field holds at that moment.
	 */
	protected void runGlueScheduler() {
		scheduler = (PosJobScheduler) PosContext.getBeanFactory().getBeanObject(
				"scheduler");
	}

	private void runGlueHttpServer(int port) throws IOException {
		IoAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setReuseAddress(true);

		// Added first, the codec sits nearest the socket, so the logger after it sees decoded
		// request and response objects rather than raw bytes.
		config.getFilterChain().addLast("protocolFilter",
				new ProtocolCodecFilter(new PosHttpServerProtocolCodecFactory()));
		config.getFilterChain().addLast("logger", new LoggingFilter());

		acceptor.bind(new InetSocketAddress(port), new PosGlueServerHandler(
				new PosDefaultJobEventProcessor(scheduler)), config);
		log.logInfo("Server now listening on port " + port);
	}
}
