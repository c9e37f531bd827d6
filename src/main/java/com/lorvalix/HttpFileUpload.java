package com.lorvalix;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file by a multipart/form-data POST to the given URL (its query string is kept, its spaces sent as
 * %20). The form has the text fields "title" and "description" and the file field "uploadedfile" with the given
 * file name.
 * Send_Now returns true when the server answers HTTP 200, false for any other answer or any error.
 */
public class HttpFileUpload {

	private static final String BOUNDARY = "HttpFileUploadBoundary7d4a";
	private static final String LINE_END = "\r\n";

	private String urlString;
	private String title;
	private String description;
	private String fileName;

	public HttpFileUpload(String urlString, String title, String description, String fileName) {
		this.urlString = urlString;
		this.title = title;
		this.description = description;
		this.fileName = fileName;
	}

	public boolean Send_Now(FileInputStream fileInputStream) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlString.replace(" ", "%20")).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			field(dos, "title", title);
			field(dos, "description", description);
			dos.writeBytes("--" + BOUNDARY + LINE_END);
			dos.write(("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fileName + "\""
					+ LINE_END).getBytes("UTF-8"));
			dos.writeBytes("Content-Type: application/octet-stream" + LINE_END);
			dos.writeBytes(LINE_END);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = fileInputStream.read(buffer)) != -1) {
				dos.write(buffer, 0, read);
			}
			dos.writeBytes(LINE_END);
			dos.writeBytes("--" + BOUNDARY + "--" + LINE_END);
			dos.flush();
			dos.close();
			fileInputStream.close();

			int code = conn.getResponseCode();
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is != null) {
				while (is.read(buffer) != -1) {
				}
				is.close();
			}
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void field(DataOutputStream dos, String name, String value) throws IOException {
		dos.writeBytes("--" + BOUNDARY + LINE_END);
		dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
		dos.writeBytes(LINE_END);
		dos.write(value.getBytes("UTF-8"));
		dos.writeBytes(LINE_END);
	}
}
