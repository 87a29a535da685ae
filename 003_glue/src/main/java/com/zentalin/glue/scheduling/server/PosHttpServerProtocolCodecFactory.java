/*
 * Turns raw bytes from a MINA session into one PosHttpRequestMessage per complete HTTP request,
 * and turns each PosHttpResponseMessage back into bytes. RequestDecoder finds the blank line that
 * ends the header block and splits the header lines into a map from name to String[]. It then
 * waits until Content-Length body bytes have also arrived and URL-decodes the query string and the
 * body into the same map under "@" keys. ResponseEncoder writes a fixed set of headers whose
 * Content-Length counts the UTF-8 bytes of the body. The same encoder and decoder instances are
 * returned on every call to the factory.
 */
package com.zentalin.glue.scheduling.server;

import com.zentalin.glue.scheduling.PosSchedulerConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * MINA codec of the scheduler server: decodes HTTP/1.x GET and POST requests into
 * PosHttpRequestMessage and encodes PosHttpResponseMessage.
 * <p>
 * Parameters of the query string and of a form body (Content-Length bytes) are URL-decoded with
 * the charset of the system property glue.scheduler.server.urldecoder.charset, else the charset
 * of the request's Content-Type, else UTF-8.
 */
public class PosHttpServerProtocolCodecFactory implements ProtocolCodecFactory {

	/**
	 * Header lines and the form body are read one byte per char with this charset, so
	 * percent-escapes stay intact until URLDecoder applies the real charset.
	 */
	private static final String HEAD_CHARSET = "ISO-8859-1";

	private final ProtocolEncoder encoder = new ResponseEncoder();

	private final ProtocolDecoder decoder = new RequestDecoder();

	public ProtocolEncoder getEncoder() {
		return encoder;
	}

	public ProtocolDecoder getDecoder() {
		return decoder;
	}

	/**
	 * Waits until the header block and the whole body are in, then writes one request message.
	 */
	static class RequestDecoder extends CumulativeProtocolDecoder {

		protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
			int start = in.position();
			int headEnd = -1;
			// Absolute get(i) leaves the buffer position where it was, so returning false keeps
			// all bytes for the next attempt once more data arrives.
			for (int i = start; i + 3 < in.limit(); i++) {
				if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n') {
					headEnd = i;
					break;
				}
			}
			if (headEnd < 0) {
				return false;
			}

			byte[] head = new byte[headEnd - start];
			for (int i = 0; i < head.length; i++) {
				head[i] = in.get(start + i);
			}
			// lines[0] is the request line, which is why the header loop below starts at index 1;
			// lines without a colon, or starting with one, are skipped.
			String[] lines = new String(head, HEAD_CHARSET).split("\r\n");

			Map headers = new HashMap();
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					add(headers, lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
				}
			}

			int contentLength = 0;
			String length = header(headers, "Content-Length");
			if (length != null) {
				// A value that is not a number makes parseInt throw NumberFormatException out of
				// doDecode.
				contentLength = Integer.parseInt(length.trim());
			}
			int bodyStart = headEnd + 4;
			// Example: a header block ending at index 100 with Content-Length 5 puts bodyStart at
			// 104 and needs a limit of 109 or more; with less, the decoder returns false and
			// waits.
			if (in.limit() - bodyStart < contentLength) {
				return false;
			}
			byte[] body = new byte[contentLength];
			for (int i = 0; i < contentLength; i++) {
				body[i] = in.get(bodyStart + i);
			}
			// Moving past the body marks the request as consumed, and MINA calls doDecode again
			// when bytes of a following request remain.
			in.position(bodyStart + contentLength);

			// request line: METHOD URI HTTP/1.x
			String[] requestLine = lines[0].split(" ");
			String charset = charset(headers);
			if (requestLine.length > 1) {
				int query = requestLine[1].indexOf('?');
				if (query >= 0) {
					// Example: "GET /run?job=a%20b&x HTTP/1.1" adds "@job" = ["a b"] and "@x" =
					// [""].
					addParameters(headers, requestLine[1].substring(query + 1), charset);
				}
			}
			if (contentLength > 0) {
				// Body parameters are added after the query ones, so a name present in both keeps
				// the query value first in its array.
				addParameters(headers, new String(body, HEAD_CHARSET), charset);
			}

			PosHttpRequestMessage request = new PosHttpRequestMessage();
			request.setHeaders(headers);
			out.write(request);
			return true;
		}

		private static String header(Map headers, String name) {
			for (Iterator keys = headers.keySet().iterator(); keys.hasNext();) {
				String key = (String) keys.next();
				if (key.equalsIgnoreCase(name)) {
					return ((String[]) headers.get(key))[0];
				}
			}
			return null;
		}

		private static String charset(Map headers) {
			String charset = System.getProperty(PosSchedulerConstants.SCHEDULER_SERVER_URLDECODER_CHARSET);
			if (charset != null && charset.length() > 0) {
				return charset;
			}
			String contentType = header(headers, "Content-Type");
			if (contentType != null) {
				int i = contentType.toLowerCase().indexOf("charset=");
				if (i >= 0) {
					// "text/plain; charset=EUC-KR" yields "EUC-KR", because everything after
					// "charset=" is taken.
					return contentType.substring(i + 8).trim();
				}
			}
			return "UTF-8";
		}

		private static void addParameters(Map headers, String text, String charset) throws UnsupportedEncodingException {
			String[] pairs = text.split("&");
			for (int i = 0; i < pairs.length; i++) {
				if (pairs[i].length() == 0) {
					continue;
				}
				int eq = pairs[i].indexOf('=');
				String name = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
				String value = eq < 0 ? "" : pairs[i].substring(eq + 1);
				add(headers, "@" + URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
			}
		}

		/**
		 * Appends rather than replaces, so a repeated header or parameter keeps every value in
		 * arrival order, and header() returns the first one.
		 */
		private static void add(Map headers, String key, String value) {
			String[] old = (String[]) headers.get(key);
			List values = new ArrayList();
			if (old != null) {
				for (int i = 0; i < old.length; i++) {
					values.add(old[i]);
				}
			}
			values.add(value);
			headers.put(key, values.toArray(new String[values.size()]));
		}
	}

	/**
	 * Writes the status line, the headers and the body of a response message.
	 */
	static class ResponseEncoder extends ProtocolEncoderAdapter {

		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			PosHttpResponseMessage response = (PosHttpResponseMessage) message;
			byte[] body = response.getBody().getBytes("UTF-8");

			StringBuffer head = new StringBuffer(200);
			// The status line carries the code followed by a space but no reason phrase.
			head.append("HTTP/1.1 ").append(response.getResponseCode()).append(" \r\n");
			head.append("Server: ").append(PosGlueSchedulerHttpServer.VERSION_STRING).append("\r\n");
			head.append("Content-Type: ").append(response.getContentType()).append("; charset=UTF-8\r\n");
			// This counts bytes, not characters: a body made of the single character "é" has a
			// length of 2.
			head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
			byte[] headBytes = head.toString().getBytes(HEAD_CHARSET);

			ByteBuffer buffer = ByteBuffer.allocate(headBytes.length + body.length);
			buffer.put(headBytes);
			buffer.put(body);
			// flip sets the limit to the written length and the position to zero, so the whole
			// buffer is sent.
			buffer.flip();
			out.write(buffer);
		}
	}
}
