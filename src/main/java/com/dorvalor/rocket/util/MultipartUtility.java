/*
 * Streams each part straight into the request body as it is added. The constructor opens the
 * connection and its output stream, each addFilePart writes a boundary line, part headers and the
 * file's bytes, and finish writes the closing boundary, closes the stream and reads the reply in
 * the given charset. Calls must come in that order, since every part goes to the same open stream.
 */
package com.dorvalor.rocket.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a multipart/form-data request: open it with the url, add file parts, then finish() sends
 * it and returns the server's reply.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The Content-Type header below names this same value, which every part line and the
        // closing line are built from.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Request settings must all be made before this call, because getting the output stream
        // connects.
        outputStream = httpConn.getOutputStream();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
        InputStream in = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        // The CRLF ends the part's data so the next boundary starts on a line of its own.
        write(LINE_FEED);
    }

    /** Ends the body and returns the reply, or throws when the server does not answer 200. */
    public String finish() throws IOException {
        // The boundary with two trailing dashes ends the body; it has to be written before the
        // stream is closed.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();
        try {
            // Reading the status waits for the server's answer to the completed body.
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            InputStream in = httpConn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString(charset);
        } finally {
            httpConn.disconnect();
        }
    }

    private void write(String s) throws IOException {
        outputStream.write(s.getBytes(charset));
    }
}
