// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (no registry here serves ksoap2): posts
// the envelope's SoapObject as a SOAP 1.1 rpc/encoded request over HttpURLConnection and reads the reply's
// Body into envelope.bodyIn: text elements become Strings, SOAP-ENC arrays Vectors, structs SoapObjects.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class HttpTransportSE {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	private final String url;
	private final int timeout;
	/**
	 * debug is stored but nothing here reads it, so no request or response dump is kept, unlike
	 * ksoap2, whose debug flag fills requestDump and responseDump.
	 */
	public boolean debug;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = request((SoapObject) envelope.bodyOut).getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			InputStream in = connection.getInputStream();
			try {
				envelope.bodyIn = response(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String request(SoapObject rpc) {
		StringBuilder xml = new StringBuilder();
		xml.append("<v:Envelope xmlns:i=\"" + XSI + "\" xmlns:d=\"" + XSD + "\" xmlns:c=\"" + ENC
				+ "\" xmlns:v=\"" + ENV + "\"><v:Header /><v:Body>");
		xml.append("<n0:" + rpc.getName() + " id=\"o0\" c:root=\"1\" xmlns:n0=\"" + escape(rpc.getNamespace()) + "\">");
		for (int i = 0; i < rpc.getPropertyCount(); i++) {
			String name = rpc.getPropertyName(i);
			Object value = rpc.getProperty(i);
			if (value == null) {
				xml.append("<" + name + " i:null=\"true\" />");
			} else {
				// Every non-null value goes out typed d:string, whatever its Java type, whereas
				// ksoap2's serialization envelope types an Integer as d:int and a Boolean as
				// d:boolean.
				xml.append("<" + name + " i:type=\"d:string\">" + escape(value.toString()) + "</" + name + ">");
			}
		}
		xml.append("</n0:" + rpc.getName() + "></v:Body></v:Envelope>");
		return xml.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// The first element inside Body, as a SoapObject holding its children; a Fault becomes an IOException.
	private static SoapObject response(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, null);
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Body")
					&& ENV.equals(parser.getNamespace())) {
				parser.nextTag();
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					return null;
				}
				if (parser.getName().equals("Fault")) {
					// A Fault makes call itself throw a plain IOException carrying the
					// faultstring, whereas ksoap2 puts a SoapFault in bodyIn and throws it from
					// getResponse.
					throw new IOException("SOAP Fault: " + struct(parser).getProperty("faultstring"));
				}
				return struct(parser);
			}
		}
		throw new XmlPullParserException("no SOAP Body in the reply");
	}

	// Reads the element the parser stands on, up to its end tag.
	private static Object value(XmlPullParser parser) throws IOException, XmlPullParserException {
		String type = parser.getAttributeValue(XSI, "type");
		boolean array = (type != null && type.endsWith("Array")) || parser.getAttributeValue(ENC, "arrayType") != null;
		if ("true".equals(parser.getAttributeValue(XSI, "nil")) || "true".equals(parser.getAttributeValue(XSI, "null"))) {
			parser.nextText();
			return null;
		}
		if (array) {
			Vector<Object> items = new Vector<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				items.add(value(parser));
			}
			return items;
		}
		String namespace = parser.getNamespace();
		String name = parser.getName();
		StringBuilder text = new StringBuilder();
		SoapObject struct = null;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_TAG) {
				break;
			}
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				if (struct == null) {
					struct = new SoapObject(namespace, name);
				}
				struct.addProperty(parser.getName(), value(parser));
			}
		}
		return struct != null ? struct : text.toString();
	}

	private static SoapObject struct(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject result = new SoapObject(parser.getNamespace(), parser.getName());
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			result.addProperty(parser.getName(), value(parser));
		}
		return result;
	}
}
