/*
 * Each public perform method runs the same two steps: send opens the connection, sets method and
 * headers and writes any body, then replyBody turns the reply into text or throws, or status
 * returns only the HTTP code. Both finishing steps disconnect in a finally block, so every
 * connection send opens is closed on success and on failure. createConnection and processRequest
 * are public for callers that set up a connection themselves. The static debug flag is shared by
 * every call and every thread.
 */
package com.lanterio.service.rest;

import android.content.Context;
import android.util.Log;

import com.lanterio.service.exception.RestHttpException;
import com.lanterio.service.exception.RestMessageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP(S) calls of the app. The URL carries host and port; the port argument the callers pass is
 * not needed. A reply outside 2xx becomes RestMessageException when its body is the API's JSON
 * error (the message in the device's language) and RestHttpException otherwise. A failure to
 * reach the server stays an IOException.
 */
public class RestService {
	private static final String TAG = "RestService";
	/** Logs every request and reply when set. */
	public static boolean debug = false;

	/**
	 * Only opens the connection object; nothing goes over the network until a stream or the status
	 * is asked for.
	 */
	public static HttpURLConnection createConnection(Context context, String url, int timeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		// With caches off, a repeated GET reaches the server each time instead of getting a stored
		// reply.
		connection.setUseCaches(false);
		return connection;
	}

	/**
	 * The body of the reply as text; throws IOException for an error status.
	 */
	public static String processRequest(HttpURLConnection connection, String tag) throws IOException {
		try {
			String body = readAll(connection.getInputStream());
			if (debug)
				Log.d(TAG, tag + " <- " + connection.getResponseCode() + " " + body);
			return body;
		} finally {
			// Disconnect runs even when reading throws, so a failed read still frees the
			// connection.
			connection.disconnect();
		}
	}

	public static String performHttpPostJson(Context context, String tag, String url, String jsonBody, int port,
			int timeoutMs, String xAuthToken) throws IOException, RestMessageException, RestHttpException {
		return replyBody(send(context, tag, "POST", url, timeoutMs, "application/json; charset=utf-8", jsonBody, xAuthToken), tag);
	}

	public static String performHttpGetJson(Context context, String tag, String url, int port, int timeoutMs,
			String xAuthToken) throws IOException, RestMessageException, RestHttpException {
		return replyBody(send(context, tag, "GET", url, timeoutMs, null, null, xAuthToken), tag);
	}

	public static String performHttpGet(Context context, String tag, String url, int port, int timeoutMs)
			throws IOException, RestMessageException, RestHttpException {
		return replyBody(send(context, tag, "GET", url, timeoutMs, null, null, null), tag);
	}

	/**
	 * POSTs body as JSON (nothing when null) and returns the HTTP status.
	 */
	public static int performHttpPost(Context context, String tag, String url, int port, int timeoutMs, String body)
			throws IOException {
		// Any status, including 4xx or 5xx, comes back as a number rather than an exception, and
		// the reply body is never read.
		return status(send(context, tag, "POST", url, timeoutMs, "application/json; charset=utf-8", body, null), tag);
	}

	/**
	 * PUTs body as XML and returns the HTTP status.
	 */
	public static int performHttpPut(Context context, String tag, String url, int port, int timeoutMs, String body)
			throws IOException {
		return status(send(context, tag, "PUT", url, timeoutMs, "application/xml; charset=utf-8", body, null), tag);
	}

	public static int performHttpDelete(Context context, String tag, String url, int port, int timeoutMs)
			throws IOException {
		return status(send(context, tag, "DELETE", url, timeoutMs, null, null, null), tag);
	}

	/**
	 * Writes the request but does not read the reply; the returned connection must go to status or
	 * replyBody, which disconnect it.
	 */
	private static HttpURLConnection send(Context context, String tag, String method, String url, int timeoutMs,
			String contentType, String body, String xAuthToken) throws IOException {
		HttpURLConnection connection = createConnection(context, url, timeoutMs);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		if (xAuthToken != null)
			connection.setRequestProperty("X-Auth-Token", xAuthToken);
		if (debug)
			Log.d(TAG, tag + " -> " + method + " " + url + (body != null ? " " + body : ""));
		// With a null body no output stream is opened, so GET and DELETE send none and contentType
		// is ignored.
		if (body != null) {
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			// The length comes from the UTF-8 bytes, not the characters: "é" is one char but two
			// bytes, so body.length() would declare a Content-Length too short.
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
		}
		return connection;
	}

	private static int status(HttpURLConnection connection, String tag) throws IOException {
		try {
			int status = connection.getResponseCode();
			if (debug)
				Log.d(TAG, tag + " <- " + status);
			return status;
		} finally {
			connection.disconnect();
		}
	}

	private static String replyBody(HttpURLConnection connection, String tag)
			throws IOException, RestMessageException, RestHttpException {
		try {
			// This blocks until the status line arrives; a network failure surfaces here as
			// IOException.
			int status = connection.getResponseCode();
			if (status >= 200 && status < 300) {
				String body = readAll(connection.getInputStream());
				if (debug)
					Log.d(TAG, tag + " <- " + status + " " + body);
				return body;
			}
			InputStream errorStream = connection.getErrorStream();
			// With no error stream, the error body becomes the empty string before it is parsed.
			String errorBody = errorStream == null ? "" : readAll(errorStream);
			if (debug)
				Log.d(TAG, tag + " <- " + status + " " + errorBody);
			String message = WaviRmiJsonCodec.parseJsonObjectAsRestErrorException(errorBody);
			if (message != null)
				throw new RestMessageException(message, status);
			// Reached when the error body gave no message, e.g. tag "login" and status 503 give
			// the message "login: HTTP 503".
			throw new RestHttpException(tag + ": HTTP " + status, status);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Collects all bytes first and decodes them once as UTF-8, so a multi-byte character split
	 * across two 4096-byte reads still decodes whole; the stream is closed either way.
	 */
	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1)
				buffer.write(chunk, 0, n);
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
