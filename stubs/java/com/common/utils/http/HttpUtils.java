/*
 * com.common.utils 库的替身 (stand-in), 原库无法获得
 * 在后台线程 POST; 连不上或状态码不是 2xx 时回调 onFailure
 */
package com.common.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {

	public static void post(final String url, final Map<String, String> headers, final byte[] body,
			final Callback callback) {
		new Thread(() -> {
			Response response = new Response();
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				for (Map.Entry<String, String> header : headers.entrySet())
					connection.setRequestProperty(header.getKey(), header.getValue());
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
				int status = connection.getResponseCode();
				if (status / 100 != 2)
					throw new IOException("HTTP " + status + ": " + url);
				try (InputStream in = connection.getInputStream()) {
					response.responseContent = in.readAllBytes();
				}
			} catch (IOException e) {
				callback.onFailure(new Request(), e);
				return;
			}
			callback.onResponse(response);
		}).start();
	}
}
