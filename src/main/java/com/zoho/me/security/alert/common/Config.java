/*
 * Loads the security alert properties once into a lazily created singleton and rewrites the whole
 * file whenever storeProperties is called. Callers edit a copy from getConfig and hand it to
 * storeProperties. The contact-editing methods take the same path: they decrypt contact_info with
 * CryptoUtil, change the JSON and encrypt it again. The methods that change state are synchronized
 * on the instance, so one update cannot interleave with another.
 */
package com.zoho.me.security.alert.common;

import com.zoho.conf.Configuration;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The security alert configuration: a properties file, conf/security_alert.properties under the
 * server home (the server.home or server_home property, or the app.home setting). The contact is
 * kept encrypted under contact_info, with the digest of each address the server gave.
 */
public class Config {

	private static final String FILE_NAME = "security_alert.properties";

	private static Config config = null;

	private final Path file;

	private Properties properties = new Properties();

	private Config() {
		// System properties win: server.home first, then server_home, then the app.home setting,
		// which is read even when a property is set.
		String home = System.getProperty("server.home", System.getProperty("server_home", Configuration.getString("app.home")));
		// When none of them is set, the path is ../conf relative to the working directory.
		file = Paths.get(home != null ? home : "..", "conf", FILE_NAME);
		// A missing file leaves the set empty; the first storeProperties creates it, provided the
		// conf folder exists.
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static synchronized Config getInstance() {
		if (config == null) {
			config = new Config();
		}
		return config;
	}

	/** A copy of the stored configuration; storeProperties keeps the changes made to it. */
	public synchronized Properties getConfig() {
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	public synchronized void storeProperties(Properties props) {
		// Memory is replaced before the write, so if the write throws, the in-memory set already
		// holds the new values.
		properties = new Properties();
		properties.putAll(props);
		try (OutputStream out = Files.newOutputStream(file)) {
			properties.store(out, "Security alert configuration");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getDataHandler() {
		return properties.getProperty("data_handler");
	}

	public String getInstallationID() {
		return properties.getProperty("installation_id");
	}

	public String getCountry() {
		return getContact().optString("country", null);
	}

	public String getPrimaryContact() {
		return getContact().optString("primary_email", null);
	}

	public String getDigest(String email) {
		// Maps each address to its digest; the result is null when there is no digest object or no
		// entry for the address.
		JSONObject digest = getContact().optJSONObject("digest");
		return digest == null ? null : digest.optString(email, null);
	}

	/** True while an address of the digest has not been opted in or out. */
	public boolean isEmailVerificationRequired(JSONObject digest) {
		// A missing email_status counts as an empty object. Example: digest {a, b} and status {a:
		// Opt-in} give true, because b has no status; an empty digest gives false.
		JSONObject statuses = new JSONObject(properties.getProperty("email_status", "{}"));
		for (String email : digest.keySet()) {
			JSONObject status = statuses.optJSONObject(email);
			String value = status == null ? "" : status.optString("Status");
			if (!value.equals("Opt-in") && !value.equals("Opt-out")) {
				return true;
			}
		}
		return false;
	}

	public synchronized void updateStatusJson(JSONObject statusJson) {
		Properties props = getConfig();
		props.setProperty("email_status", statusJson.toString());
		storeProperties(props);
	}

	public synchronized void removeSecondaryContact(String email) {
		JSONObject contact = getContact();
		List<String> ccs = getCcs(contact);
		// Removes one matching entry; an address that is not listed leaves cc unchanged, but the
		// contact is still written back.
		ccs.remove(email);
		contact.put("cc", String.join(",", ccs));
		if (contact.has("digest")) {
			contact.getJSONObject("digest").remove(email);
		}
		storeContact(contact);
	}

	/** The new primary address leaves the secondary ones, and the old primary joins them. */
	public synchronized void updatePrimary(String newPrimary, String oldPrimary) {
		JSONObject contact = getContact();
		List<String> ccs = getCcs(contact);
		// Example: primary a, cc "b,c"; updatePrimary("b","a") stores primary b and cc "c,a", and
		// the digest stays as it was.
		ccs.remove(newPrimary);
		ccs.add(oldPrimary);
		contact.put("primary_email", newPrimary);
		contact.put("cc", String.join(",", ccs));
		storeContact(contact);
	}

	/** Days for which the e-mail verification is awaited. */
	public int getMaxInterval() {
		return Integer.parseInt(properties.getProperty("max_interval_days", "30"));
	}

	public long modifiedTime() {
		return Long.parseLong(properties.getProperty("modified_time", "0"));
	}

	public synchronized void setAddedTime(String time) {
		// Changes memory only; the value reaches the file once a getConfig copy taken after this
		// call is stored.
		properties.setProperty("added_time", time);
	}

	public synchronized void setModifiedTime(String time) {
		properties.setProperty("modified_time", time);
	}

	JSONObject getContact() {
		String encrypted = properties.getProperty("contact_info");
		try {
			// When contact_info is absent, the result is an empty object, so the contact getters
			// return null; a decrypt or JSON failure becomes IllegalStateException.
			return encrypted == null ? new JSONObject() : new JSONObject(CryptoUtil.decrypt(encrypted, 2));
		} catch (Exception e) {
			throw new IllegalStateException("The stored contact cannot be read", e);
		}
	}

	private void storeContact(JSONObject contact) {
		Properties props = getConfig();
		try {
			// Uses the same CryptoUtil argument that getContact decrypts with, so the two must
			// change together.
			props.setProperty("contact_info", CryptoUtil.encrypt(contact.toString(), 2));
		} catch (Exception e) {
			throw new IllegalStateException("The contact cannot be stored", e);
		}
		storeProperties(props);
	}

	private static List<String> getCcs(JSONObject contact) {
		List<String> ccs = new ArrayList<>();
		// Splits on commas, trims each part and drops blank parts: " b, ,c" gives [b, c].
		for (String cc : contact.optString("cc", "").split(",")) {
			if (!cc.trim().isEmpty()) {
				ccs.add(cc.trim());
			}
		}
		return ccs;
	}
}
