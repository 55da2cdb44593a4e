// Stand-in for the ksoap2 library, written from the app's callers.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * POSTs an envelope to one URL and reads the answer back into it.
 */
public class HttpTransportSE {
	/** Set by the app; this stand-in keeps no request or response dumps. */
	public boolean debug;

	private final String url;
	private final int timeout;
	private HttpURLConnection connection;

	/** timeout in milliseconds, for the connect and for each read. */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Sends the request and sets envelope.bodyIn. A soap:Fault does not throw: it becomes
	 * bodyIn. An answer with no content throws IOException "No Response body exist"; a timeout
	 * throws SocketTimeoutException.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		// ksoap2's call accepts any SoapEnvelope and may also throw XmlPullParserException.
		byte[] request = envelope.writeRequest();
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		if (envelope.version == SoapEnvelope.VER12) {
			connection.setRequestProperty("Content-Type",
					"application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
		} else {
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		}
		connection.setFixedLengthStreamingMode(request.length);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}

		// Faults come with status 500, so an error status still has its body read.
		int status = connection.getResponseCode();
		byte[] response = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
		if (new String(response, StandardCharsets.UTF_8).trim().isEmpty()) {
			throw new IOException("No Response body exist");
		}
		try {
			envelope.parseResponse(new ByteArrayInputStream(response));
		} catch (IOException e) {
			if (status >= 300) {
				throw new IOException("HTTP status " + status + ": " + e.getMessage(), e);
			}
			throw e;
		}
	}

	/** Drops the connection of the last call. */
	public void reset() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream stream = in) {
				byte[] buffer = new byte[8192];
				for (int n; (n = stream.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
			}
		}
		return bytes.toByteArray();
	}
}
