/*
 * Posts form fields to an HTTP endpoint and parses the whole reply body as a single JSON object.
 * Any exception, including a bad URL, a network failure, an error status or a body that is not
 * JSON, is printed and turned into null, so callers must test for null.
 */
package com.talronia.textenApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

// Sends the form fields to the middleware and reads its JSON answer
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		// the JVM property texten.middleware points every screen at another middleware
		url = System.getProperty("texten.middleware", url);
		try {
			StringBuilder form = new StringBuilder();
			// Each pair is URL-encoded in UTF-8 and joined with '&', and a null value is sent as
			// an empty string. For example, pseudo "a b" becomes pseudo=a+b.
			for (NameValuePair param : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}

			// every screen posts its form fields
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// Output has to be enabled before getOutputStream can send a request body.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined back with '\n'. Line breaks between tokens do not affect JSON
				// parsing.
				sb.append(line).append('\n');
			}
			reader.close();
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
