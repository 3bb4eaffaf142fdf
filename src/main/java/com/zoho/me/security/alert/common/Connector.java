package com.zoho.me.security.alert.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Connector {

	/**
	 * One HTTPS call. The body is a JSONObject (sent as JSON), a form string or null; the proxy, when
	 * given, names proxyHost and proxyPort; headers are not sent. Answers the response body.
	 */
	public String secureConnect(String url, Map<String, String> headers, String method, Object body, Properties proxy) throws IOException {
		Proxy via = Proxy.NO_PROXY;
		if (proxy != null && proxy.getProperty("proxyHost") != null) {
			via = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getProperty("proxyHost"), Integer.parseInt(proxy.getProperty("proxyPort"))));
		}
		HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection(via);
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", body instanceof JSONObject ? "application/json" : "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		if (con.getResponseCode() >= 400) {
			throw new IOException("Security alert server answered " + con.getResponseCode() + " for " + url);
		}
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			con.disconnect();
		}
	}
}
