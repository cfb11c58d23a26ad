/*
 * Checks IAPParam's two helpers: getAndroidPara reads named query values from a redirect address,
 * and connectAA turns HTTP failures into local result codes. BillingServer is started first only
 * for its effect on TLS trust.
 */
package com.ixvinix.pt.iap;

import static org.junit.Assert.assertArrayEquals;

import com.ixvinix.pt.iap.server.BillingServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IAPParamTest
{
	/** The first HTTP client in a sandbox fixes its TLS trust, so the stand-in's key comes first. */
	@BeforeClass
	public static void trustTheStandIn() throws Exception
	{
		BillingServer.start();
	}

	@Test
	public void readsTheRedirectsValuesAndMapsHttpErrorsToLocalCodes() throws Exception
	{
		IAPParam p = new IAPParam();
		// For the repeated a, the last value 2 is expected. An absent name gives null, and b keeps
		// the ? inside its value.
		assertArrayEquals(new String[] { "2", null, "x?y" },
				p.getAndroidPara("url://?b=x?y&a=1&a=2", new String[] { "a", "missing", "b" }));

		// A server of the test's own that answers each request with the status its path names.
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", ex ->
		{
			// The path names the status, so a request for /404 is answered 404; -1 as the length
			// sends no body.
			ex.sendResponseHeaders(Integer.parseInt(ex.getRequestURI().getPath().substring(1)), -1);
			ex.close();
		});
		s.start();
		String base = "http://localhost:" + s.getAddress().getPort() + "/";
		String[] fields = { "r_code", "r_desc" };
		// 4xx statuses are expected to map to code 22 and 5xx to 9, each with -1 as the second
		// field.
		for (int status : new int[] { 400, 403, 404, 405, 406, 408, 409, 410 })
			assertArrayEquals(new String[] { "22", "-1" }, p.connectAA(fields, base + status));
		for (int status : new int[] { 500, 501, 505 })
			assertArrayEquals(new String[] { "9", "-1" }, p.connectAA(fields, base + status));
		s.stop(0);
		// After stop nothing listens on the port, so the connection fails and code 3 is expected.
		assertArrayEquals(new String[] { "3", "-1" }, p.connectAA(fields, base + 200));
	}
}
