package com.qualeria;

import anypoint.AnypointStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeria.readers.JsonPathConfig;
import com.qualeria.readers.RemoteMetricReaderContext;
import com.qualeria.readers.reporting.Reporter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: the Anypoint stand-in of stubs/, started once in this JVM on a free port, and the
 * example configuration pointed at it.
 */
public final class StandIn {

	public static final String APIS = "stubs/example/apis";
	private static String url;

	public static synchronized String url() {
		if (url == null) {
			try {
				url = "http://localhost:" + AnypointStandIn.start(0, "stubs/example/anypoint-data.json").getAddress().getPort();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return url;
	}

	/** The example --config, its hosts on the running stand-in. */
	public static JsonObject config() throws IOException {
		return config(url());
	}

	/** The example --config, its hosts on the stand-in at url. */
	public static JsonObject config(String url) throws IOException {
		String text = Files.readString(Path.of("stubs/example/config.json")).replace("http://localhost:8089", url);
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/** The context as the builder makes it. */
	public static RemoteMetricReaderContext context(JsonObject config, OutputStream out, String token) throws Exception {
		JsonPathConfig.setupJsonPath();
		return new RemoteMetricReaderContext(config, new Reporter(out), "anypoint", "anypoint", APIS, "1", "2", token);
	}
}
