/*
 * Stand-in for Google Play services' InstanceID (push registration): not served by any registry.
 * Only the members the app calls, written from those calls. A token is made on the device from an
 * id of this app install (kept in SharedPreferences) and the sender id: the same install and
 * sender always give the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFS = "com.google.android.gms.iid.InstanceID";
	private static final String KEY_INSTALL_ID = "install_id";

	private final Context mContext;

	private InstanceID(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * Returns "installId:hash", the hash being SHA-256 of the install id, the sender id and the
	 * scope. An empty or null sender id throws IOException. extras is not used.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		// Made on the device, unlike Play services, whose getToken asks the server and must not
		// run on the main thread.
		String installId = installId();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest((installId + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(installId).append(':');
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** The id of this app install, made once and kept in SharedPreferences. */
	private String installId() {
		synchronized (InstanceID.class) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = prefs.getString(KEY_INSTALL_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_INSTALL_ID, id).commit();
			}
			return id;
		}
	}
}
