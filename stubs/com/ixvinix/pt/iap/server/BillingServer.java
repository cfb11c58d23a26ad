package com.ixvinix.pt.iap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the store's billing server that inAppPurchase calls: it serves the four paths over
 * HTTPS on 127.0.0.1 only, with the key pair in billing.p12 beside this file (made once with
 * keytool, CN and SAN localhost). It opens a transaction and a payment-page address for a content
 * id, maps the page's batch back to its transaction, and reports each transaction unpaid until a
 * test's own call to markPaid. Each answer is one record wrapped in two one-member objects.
 */
public class BillingServer
{
	static final String KEY_STORE = "stubs/com/ixvinix/pt/iap/server/billing.p12";
	static final String PASSWORD = "standin";
	private static BillingServer sRunning;

	private final HttpsServer mServer;
	/** Transaction id to {uid, status}. */
	private final Map<String, String[]> mTransactions = new HashMap<String, String[]>();
	/** Batch id to transaction id. */
	private final Map<String, String> mBatches = new HashMap<String, String>();

	/**
	 * Starts the server once for this class loader (run from the checkout root, under Robolectric's
	 * @ConscryptMode(OFF)) and makes its key the only one the default TLS socket factory trusts;
	 * httpclient takes that factory when its first client is made, so start the server before.
	 * inAppPurchase reaches it when the system property iap_url is host() before inAppPurchase loads.
	 */
	public static synchronized BillingServer start() throws Exception
	{
		if (sRunning != null)
			return sRunning;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE))
		{
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		sRunning = new BillingServer(ssl);
		return sRunning;
	}

	private BillingServer(SSLContext ssl) throws IOException
	{
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		serve("/WTXM/API/getIapUrl", this::page);
		serve("/WTXM/api/iapBatchIdMapping", this::mapBatch);
		serve("/WTXM/api/iapBilling", this::bill);
		serve("/WTXM/api/getIapTransStatus", this::status);
		mServer.start();
	}

	/** The host and port that inAppPurchase's iap_url names. */
	public String host()
	{
		return "localhost:" + mServer.getAddress().getPort();
	}

	public static synchronized void stop()
	{
		if (sRunning != null)
			sRunning.mServer.stop(0);
		sRunning = null;
	}

	/** Opens an unpaid transaction for a content id and answers its id. */
	public synchronized String open(String contentId)
	{
		String id = "T" + (mTransactions.size() + 1);
		mTransactions.put(id, new String[] { "", "unpaid" });
		mBatches.put("B" + id.substring(1), id);
		return id;
	}

	/** A test's own call: the account uid has paid for the transaction. */
	public synchronized void markPaid(String transId, String uid)
	{
		mTransactions.put(transId, new String[] { uid, "paid" });
	}

	private synchronized String[] page(Map<String, String> q)
	{
		String id = open(q.get("c_id"));
		String page = "https://" + host() + "/WTXM/pay?c_id=" + q.get("c_id") + "&cartId=" + id
				+ "&batchId=B" + id.substring(1);
		return new String[] { "r_code", "0", "r_desc", "OK", "trans_id", id, "cms_url", page };
	}

	private synchronized String[] mapBatch(Map<String, String> q)
	{
		String id = mBatches.get(q.get("batch_id"));
		if (id == null)
			return new String[] { "r_code", "1", "r_desc", "no such batch" };
		mTransactions.get(id)[0] = q.get("uid");
		return new String[] { "r_code", "0", "r_desc", "OK", "batch_id", q.get("batch_id"), "trans_id", id };
	}

	private synchronized String[] bill(Map<String, String> q)
	{
		String[] t = mTransactions.get(q.get("trans_id"));
		if (t == null)
			return new String[] { "r_code", "2", "r_desc", "no such transaction" };
		boolean paid = t[1].equals("paid");
		return new String[] { "r_code", paid ? "0" : "1", "r_desc", t[1], "trans_id", q.get("trans_id") };
	}

	private synchronized String[] status(Map<String, String> q)
	{
		String[] t = mTransactions.get(q.get("trans_id"));
		if (t == null)
			return new String[] { "r_code", "2", "r_desc", "no such transaction" };
		return new String[] { "r_code", "0", "r_desc", "OK", "trans_id", q.get("trans_id"), "uid", t[0],
				"status", t[1] };
	}

	/** Answers path with the record that reply makes from the query, as {"response":{"records":[record]}}. */
	private void serve(String path, Function<Map<String, String>, String[]> reply)
	{
		mServer.createContext(path, (HttpExchange ex) ->
		{
			Map<String, String> q = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			String[] fields = reply.apply(q);
			Map<String, String> record = new LinkedHashMap<String, String>();
			for (int i = 0; i < fields.length; i += 2)
				record.put(fields[i], fields[i + 1]);
			byte[] body = ("{\"response\":{\"records\":[" + new JSONObject(record) + "]}}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
	}
}
