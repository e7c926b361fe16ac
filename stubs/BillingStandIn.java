/*
 * STAND-IN, not the real service: a small local HTTP replacement for the CMWAP gateway and the
 * billing service that GameOrder posts its order to. It answers every order as unpaid (status
 * 115); only a test's own call to setStatus gives another status. Start: java stubs/BillingStandIn.java 8080
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BillingStandIn {
	private static String status = "115";
	private final HttpServer server;

	BillingStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/bizcontrol/OrderSingleGame", BillingStandIn::answer);
		server.start();
	}

	/**
	 * For tests only: the status the next orders get.
	 */
	static void setStatus(String code) {
		status = code;
	}

	void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String code = status;
		String hRet = code.equals("1300") || code.equals("1301") ? "0" : "1";
		byte[] body = ("hRet=" + hRet + "\r\nstatus=" + code + "\r\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new BillingStandIn(Integer.parseInt(args[0]));
		System.out.println("billing stand-in (always unpaid, status 115) on 127.0.0.1:" + args[0]);
	}
}
