/*
 * Builds a multipart/form-data body in memory and sends it as one POST. addFormField and
 * addFilePart append parts to a shared byte buffer in the order they are called. finish then
 * writes the closing delimiter, streams the whole buffer to the URL and checks the status. Every
 * part must be added before finish, because finish closes the body.
 */
package com.qualeria.entitlement.reporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Builds one multipart/form-data body, parts in the order added, and POSTs it on finish.
 */
public class MultipartUtility {

	private static final String LINE = "\r\n";
	/**
	 * Four dashes plus a random UUID with its dashes removed, so each instance gets its own
	 * boundary that is unlikely to appear in the content. Each part line adds two more dashes in
	 * front of it.
	 */
	private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public void addFormField(String name, String value) throws IOException {
		writeText("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE + LINE
				+ value + LINE);
	}

	public void addFilePart(String fieldName, InputStream file) throws IOException {
		// The file name sent is the field name itself, and the content is declared as raw
		// octet-stream whatever the stream holds.
		writeText("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ fieldName + "\"" + LINE + "Content-Type: application/octet-stream" + LINE + LINE);
		// transferTo reads the stream to its end but does not close it, so closing stays with the
		// caller.
		file.transferTo(body);
		writeText(LINE);
	}

	/**
	 * Sends the body and fails with an IOException on an answer that is not 2xx.
	 */
	public void finish(String url) throws IOException {
		// The closing delimiter is the boundary with two trailing dashes. Without it the receiver
		// cannot tell where the last part ends.
		writeText("--" + boundary + "--" + LINE);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = connection.getOutputStream()) {
			body.writeTo(out);
		}
		// getResponseCode blocks until the status arrives. For example, 204 passes the check below
		// and 403 throws.
		int status = connection.getResponseCode();
		connection.disconnect();
		if (status < 200 || status >= 300) {
			throw new IOException(String.format("Upload to %s failed with status code %d", url, status));
		}
	}

	private void writeText(String text) {
		body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}
}
