package com.garronia.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A multipart/form-data POST over HttpURLConnection: the connection opens in the constructor,
 * header fields, form fields and files are written in call order, and finish() sends the closing
 * boundary and returns the reply body.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";

	private final String boundary;
	private String charset;
	private HttpURLConnection httpConn;
	private OutputStream outputStream;
	private PrintWriter writer;

	/**
	 * Header fields must be added before the first form field or file, because writing the body
	 * sends the request headers.
	 */
	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.charset = charset;
		// Time-based, for example "===123===". No field value or file may contain this text, or
		// the server would end a part early.
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);
		httpConn = (HttpURLConnection) url.openConnection();
		// Caches are off, so every POST reaches the server.
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		// Must be set before the body is opened, as the body carries this boundary.
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	public void addHeaderField(String name, String value) {
		httpConn.setRequestProperty(name, value);
	}

	/**
	 * A null value is sent as an empty field.
	 */
	public void addFormField(String name, String value) throws IOException {
		PrintWriter out = getWriter();
		out.append("--").append(boundary).append(LINE_FEED);
		out.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
		out.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
		out.append(LINE_FEED);
		// Each value ends with CRLF before the next boundary.
		out.append(value == null ? "" : value).append(LINE_FEED);
		// append does not trigger the writer's autoflush, which covers only println, printf and
		// format; hence the explicit flush.
		out.flush();
	}

	/**
	 * Copies the whole file into the request, so the file may be deleted once this returns.
	 */
	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		// The type is guessed from the name's extension; for example, "a.jpg" gives "image/jpeg".
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		PrintWriter out = getWriter();
		out.append("--").append(boundary).append(LINE_FEED);
		out.append("Content-Disposition: form-data; name=\"").append(fieldName)
				.append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
		out.append("Content-Type: ").append(contentType).append(LINE_FEED);
		out.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		out.append(LINE_FEED);
		// The part headers must leave the writer before the raw bytes go straight to outputStream.
		// Without this flush they would arrive after the file.
		out.flush();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				// outputStream is set by getWriter above, which has to run first.
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
		} finally {
			inputStream.close();
		}

		// CRLF ends the file part before the next boundary.
		out.append(LINE_FEED);
		out.flush();
	}

	/**
	 * Sends the closing boundary and reads the reply. A status other than 200 throws IOException,
	 * which the callers show as the service being unavailable.
	 */
	public String finish() throws IOException {
		PrintWriter out = getWriter();
		// The trailing "--" marks the last boundary.
		out.append("--").append(boundary).append("--").append(LINE_FEED);
		// Closing the writer also closes the output stream, which ends the body before the reply
		// is read.
		out.close();

		try {
			int status = httpConn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server returned non-OK status: " + status);
			}

			StringBuilder response = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops line endings, so each line gets "\n". A non-empty reply
					// always ends with "\n".
					response.append(line).append("\n");
				}
			} finally {
				reader.close();
			}
			return response.toString();
		} finally {
			// Disconnects after both success and failure.
			httpConn.disconnect();
		}
	}

	/**
	 * Opens the request body on first use.
	 */
	private PrintWriter getWriter() throws IOException {
		if (writer == null) {
			outputStream = httpConn.getOutputStream();
			// autoflush true only covers println, printf and format; the append calls above rely
			// on explicit flushes.
			writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
		}
		return writer;
	}
}
