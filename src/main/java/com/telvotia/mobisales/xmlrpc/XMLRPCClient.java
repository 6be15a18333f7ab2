/*
 * Makes blocking XML-RPC calls to one fixed endpoint. callEx encodes the method and parameters
 * through writeValue into an in-memory body and posts it once. It then hands the reply stream to
 * readResponse, which walks it with a pull parser through readValue. Every failure leaves as an
 * XMLRPCException, with server faults as its XMLRPCFault subclass. Each call opens and closes its
 * own connection, so an instance holds nothing but the URL.
 */
package com.telvotia.mobisales.xmlrpc;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts an XML-RPC methodCall to one URL and decodes the reply: int/i4 as Integer, boolean as
 * Boolean, string or untyped text as String, double as Double, array as Object[], struct as
 * HashMap, nil as null. A fault reply is thrown as XMLRPCFault.
 */
public class XMLRPCClient {

	private final String url;

	public XMLRPCClient(String url) {
		this.url = url;
	}

	public Object callEx(String method, Object[] params) throws XMLRPCException {
		try {
			// The whole request is built before any connection opens, so a value that writeValue
			// cannot encode fails without contacting the server.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			XmlSerializer s = Xml.newSerializer();
			s.setOutput(body, "UTF-8");
			s.startDocument("UTF-8", null);
			s.startTag(null, "methodCall");
			s.startTag(null, "methodName").text(method).endTag(null, "methodName");
			s.startTag(null, "params");
			if (params != null) {
				for (Object param : params) {
					s.startTag(null, "param");
					writeValue(s, param);
					s.endTag(null, "param");
				}
			}
			s.endTag(null, "params");
			s.endTag(null, "methodCall");
			s.endDocument();

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml");
				OutputStream out = conn.getOutputStream();
				out.write(body.toByteArray());
				out.close();
				// Any status other than 200 fails before the body is read, for example a 404 from
				// a wrong path.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new XMLRPCException("HTTP status code: " + conn.getResponseCode());
				InputStream in = conn.getInputStream();
				try {
					return readResponse(in);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (XMLRPCException e) {
			// Faults and status errors leave unchanged. Anything else, such as an IOException, a
			// parser error or writeValue's IllegalArgumentException, is wrapped below with the
			// original as its cause.
			throw e;
		} catch (Exception e) {
			throw new XMLRPCException(e);
		}
	}

	private void writeValue(XmlSerializer s, Object o) throws IOException {
		// An XMLRPCSerializable is replaced by what getSerializable returns, and that value is
		// then encoded by the rules below.
		if (o instanceof XMLRPCSerializable)
			o = ((XMLRPCSerializable) o).getSerializable();
		s.startTag(null, "value");
		if (o == null) {
			s.startTag(null, "nil").endTag(null, "nil");
		} else if (o instanceof Integer) {
			s.startTag(null, "int").text(o.toString()).endTag(null, "int");
		} else if (o instanceof Boolean) {
			// Booleans go out as 1 or 0; readValue maps only "1" back to true.
			s.startTag(null, "boolean").text((Boolean) o ? "1" : "0").endTag(null, "boolean");
		} else if (o instanceof String) {
			s.startTag(null, "string").text((String) o).endTag(null, "string");
		} else if (o instanceof Double || o instanceof Float) {
			// A Float is written as its toString under the double tag, so readValue would read it
			// back as a Double.
			s.startTag(null, "double").text(o.toString()).endTag(null, "double");
		} else if (o instanceof Object[] || o instanceof List) {
			Object[] items = (o instanceof List) ? ((List<?>) o).toArray() : (Object[]) o;
			s.startTag(null, "array").startTag(null, "data");
			for (Object item : items)
				writeValue(s, item);
			s.endTag(null, "data").endTag(null, "array");
		} else if (o instanceof Map) {
			s.startTag(null, "struct");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				s.startTag(null, "member");
				// Keys are written with toString, so non-string keys become their text, and a null
				// key throws NullPointerException.
				s.startTag(null, "name").text(e.getKey().toString()).endTag(null, "name");
				writeValue(s, e.getValue());
				s.endTag(null, "member");
			}
			s.endTag(null, "struct");
		} else {
			throw new IllegalArgumentException("Cannot send a " + o.getClass().getName());
		}
		s.endTag(null, "value");
	}

	private Object readResponse(InputStream in) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(in, null);
		// nextTag skips whitespace and stops on the next start or end tag, so these steps expect
		// the reply's elements in exactly this order.
		p.nextTag(); // <methodResponse>
		p.nextTag(); // <params> or <fault>
		if ("fault".equals(p.getName())) {
			p.nextTag(); // <value>
			Map<?, ?> fault = (Map<?, ?>) readValue(p);
			Object code = fault.get("faultCode");
			// A missing faultString becomes the text "null", and a faultCode that is not an
			// Integer becomes 0.
			throw new XMLRPCFault(String.valueOf(fault.get("faultString")),
					code instanceof Integer ? (Integer) code : 0);
		}
		p.nextTag(); // <param>
		p.nextTag(); // <value>
		return readValue(p);
	}

	/**
	 * Reads from a value start tag to its end tag.
	 */
	private Object readValue(XmlPullParser p) throws Exception {
		// For example, <value>abc</value> gives TEXT then END_TAG and returns "abc", while
		// <value></value> returns "". Whitespace before <int> is read as TEXT and dropped once the
		// START_TAG follows.
		int event = p.next();
		String text = "";
		if (event == XmlPullParser.TEXT) {
			text = p.getText();
			event = p.next();
		}
		if (event == XmlPullParser.END_TAG)
			return text; // untyped value: a string
		String type = p.getName();
		Object result;
		if (type.equals("array")) {
			p.nextTag(); // <data>
			List<Object> list = new ArrayList<Object>();
			// Each pass lands on a <value> start tag and readValue consumes it through </value>;
			// the loop stops at </data>. One <value><int>7</int></value> inside gives Object[]{7}.
			while (p.nextTag() == XmlPullParser.START_TAG)
				list.add(readValue(p));
			p.nextTag(); // </array>
			result = list.toArray();
		} else if (type.equals("struct")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Members are read until </struct>, and a repeated name keeps its last value.
			while (p.nextTag() == XmlPullParser.START_TAG) { // <member>
				p.nextTag(); // <name>
				String name = p.nextText();
				p.nextTag(); // <value>
				map.put(name, readValue(p));
				p.nextTag(); // </member>
			}
			result = map;
		} else {
			// nextText leaves the parser on the type's end tag. Numbers are trimmed first, so " 42
			// " parses as 42.
			String value = p.nextText();
			if (type.equals("int") || type.equals("i4"))
				result = Integer.valueOf(value.trim());
			else if (type.equals("boolean"))
				result = "1".equals(value.trim());
			else if (type.equals("double"))
				result = Double.valueOf(value.trim());
			else if (type.equals("nil"))
				result = null;
			else
				result = value;
		}
		// Moves from the type's end tag to </value>, so the caller's next nextTag sees what
		// follows.
		p.nextTag(); // </value>
		return result;
	}
}
