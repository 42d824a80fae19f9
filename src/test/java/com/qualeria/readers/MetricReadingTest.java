/*
 * Runs the metric reader end to end against the local Anypoint server and compares the printed
 * lines. The readers used are LIBOutputInterfaceBuilder, RemoteMetricReader and a bare HttpCaller.
 * Each line is JSON holding a name under the "anypoint" prefix, a report type, a value and tags.
 * Several tests write their own API definition files into the temp folder to cover selectors,
 * paging, only_for filters, parent data and failing endpoints. Output is split into lines and
 * sorted, so the order in which endpoints answer does not affect the comparison.
 */
package com.qualeria.readers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anypoint.AnypointStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeria.StandIn;
import com.qualeria.readers.outputinterface.builder.LIBOutputInterfaceBuilder;
import com.qualeria.readers.remote.ResponseStatus;
import com.qualeria.readers.remote.RetryStrategy;
import com.qualeria.readers.remote.http.HttpCaller;
import com.qualeria.readers.remote.http.HttpRequest;
import com.qualeria.readers.remote.http.HttpRequestType;
import com.qualeria.readers.reporting.Reporter;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricReadingTest {

	/**
	 * Tags that every line from the example config carries, ahead of the tags the selector adds.
	 */
	private static final String BASE_TAGS = "\"env_id:env-1\",\"org_id:org-1\"";

	@TempDir
	Path tmp;

	/**
	 * Builds the reader with the same prefix, host key and timestamps as the command line, so its
	 * output matches what App prints.
	 */
	private List<String> read(JsonObject config, String apis) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new LIBOutputInterfaceBuilder().withJsonConfiguration(config).withOutputStream(out).withMetricPrefix("anypoint")
				.withDefaultHostKey("anypoint").withApis(apis).withPrevTs("1").withCurrentTs("2").build().execute();
		return lines(out);
	}

	/**
	 * Drops empty pieces, such as the one after the final separator, and sorts so that lists
	 * compare as sets.
	 */
	private static List<String> lines(ByteArrayOutputStream out) {
		return Arrays.stream(out.toString().split(System.lineSeparator())).filter(line -> !line.isEmpty()).sorted()
				.collect(Collectors.toList());
	}

	/**
	 * For example, line("mq.queues.messages", 1, "3.0", "\"queue:returns\"") gives
	 * {"name":"anypoint.mq.queues.messages","report_type":1,"value":3.0,"tags":["env_id:env-1","org_id:org-1","queue:returns"]}.
	 * An empty tags string leaves only BASE_TAGS.
	 */
	private static String line(String name, int type, String value, String tags) {
		return String.format("{\"name\":\"anypoint.%s\",\"report_type\":%d,\"value\":%s,\"tags\":[%s]}", name, type,
				value, tags.isEmpty() ? BASE_TAGS : BASE_TAGS + "," + tags);
	}

	@Test
	void libraryReadsEveryEndpointOfTheExample() throws Exception {
		// Expected for the example definitions, already in sorted order. Report type 2 comes from
		// gauge selectors and 1 from count selectors, as the selector tests below show.
		List<String> expected = List.of(
				line("cloudhub.applications.stats.cpu", 2, "12.5", "\"app:orders\""),
				line("cloudhub.applications.stats.cpu", 2, "40.0", "\"app:shipping\""),
				line("cloudhub.applications.stats.memory", 2, "1024.0", "\"app:shipping\",\"unit:MB\""),
				line("cloudhub.applications.stats.memory", 2, "512.0", "\"app:orders\",\"unit:MB\""),
				line("cloudhub.applications.workers.started", 2, "1.0", "\"app:shipping\""),
				line("cloudhub.applications.workers.started", 2, "2.0", "\"app:orders\""),
				line("cloudhub.applications.workers.stopped", 2, "1.0", "\"app:billing\""),
				line("mq.queues.messages", 1, "3.0", "\"queue:returns\""),
				line("mq.queues.messages", 1, "7.0", "\"queue:invoices\""));
		assertEquals(expected, read(StandIn.config(), StandIn.APIS));
	}

	@Test
	void configurationFiltersApisAndPrefixesOtherEnvironments() throws Exception {
		JsonObject config = StandIn.config();
		// An api_filter of ["mq"] keeps only the mq definition, and app_env dev puts "dev." in
		// front of each metric name.
		JsonArray filter = new JsonArray();
		filter.add("mq");
		config.add("api_filter", filter);
		config.addProperty("app_env", "dev");
		List<String> lines = read(config, StandIn.APIS);
		assertEquals(2, lines.size(), lines.toString());
		assertTrue(lines.stream().allMatch(line -> line.startsWith("{\"name\":\"dev.anypoint.mq.queues.messages\"")), lines.toString());
	}

	@Test
	void proxySettingsReachTheJvm() throws Exception {
		JsonObject config = StandIn.config();
		JsonObject proxy = new JsonObject();
		// "host:port" is split into the https.proxyHost and https.proxyPort JVM properties when
		// the context is built.
		proxy.addProperty("https", "proxy.local:3128");
		proxy.add("no_proxy", new JsonArray());
		config.add("proxy", proxy);
		try {
			StandIn.context(config, new ByteArrayOutputStream(), "token");
			assertEquals("proxy.local", System.getProperty("https.proxyHost"));
			assertEquals("3128", System.getProperty("https.proxyPort"));
		} finally {
			// Cleared so that later tests in the same JVM do not go through the proxy.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	void failingEndpointsAndFilteredChildrenLeaveTheRest() throws Exception {
		// a 404, a field path not in the answer, and a child whose only_for matches page 1 only
		// (page 2 holds a null token)
		Files.writeString(tmp.resolve("rules.json"), "{\"api_name\":\"rules\",\"url\":\"/mq/api\",\"endpoints\":["
				+ "{\"ep_name\":\"gone\",\"url\":\"/missing\",\"selectors\":[{\"type\":\"gauge\",\"metrics\":{\"DEFAULT\":\"x\"}}]},"
				+ "{\"ep_name\":\"nopath\",\"url\":\"/queues\",\"selectors\":[{\"field_expr_str\":\"$.nothing.here\",\"type\":\"gauge\",\"metrics\":{\"DEFAULT\":\"x\"}}]},"
				+ "{\"ep_name\":\"queues\",\"url\":\"/queues\",\"paging\":{\"type\":\"page_token\",\"param\":\"pageToken\",\"next_page\":\"$.nextPageToken\",\"list_root\":\"$.queues\"},"
				+ "\"selectors\":[{\"field_expr_str\":\"$.queues[*].messages\",\"type\":\"count\",\"metrics\":{\"DEFAULT\":\"paged\"}}],"
				+ "\"endpoints\":[{\"ep_name\":\"again\",\"url\":\"\",\"only_for\":{\"$.nextPageToken\":\"p2\"},"
				+ "\"selectors\":[{\"field_expr_str\":\"$.queues[0].messages\",\"type\":\"count\",\"metrics\":{\"DEFAULT\":\"first\"}}]}]}]}");
		// Only rules.json is in the folder, so every line comes from that definition.
		List<String> lines = read(StandIn.config(), tmp.toString());
		assertEquals(4, lines.size(), lines.toString());
		// Of the four lines, exactly one comes from the child "again", with 7.0: the first queue's
		// messages on the page whose nextPageToken is p2.
		assertEquals(1, lines.stream().filter(line -> line.contains("rules.queues.again.first\",\"report_type\":1,\"value\":7.0")).count(), lines.toString());
	}

	@Test
	void contextFromAConfigFilePath() throws Exception {
		Path configFile = tmp.resolve("config.json");
		Files.writeString(configFile, StandIn.config().toString());
		JsonPathConfig.setupJsonPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Given as a file path instead of a JsonObject, the config is read from disk and gives the
		// same nine lines as the full example run.
		RemoteMetricReaderContext context = new RemoteMetricReaderContext(configFile.toString(), new Reporter(out),
				"anypoint", "anypoint", StandIn.APIS, "1", "2", null);
		new RemoteMetricReader(context).execute();
		assertEquals(9, lines(out).size());

		// A path to a file that does not exist fails while the context is being built.
		assertThrows(IllegalArgumentException.class, () -> new RemoteMetricReaderContext(tmp.resolve("none.json").toString(),
				new Reporter(out), "anypoint", "anypoint", StandIn.APIS, "1", "2", null));
	}

	@Test
	void selectorKeysMatchInAnyCaseAndNegativeReadingsKeepTheirUnit() throws Exception {
		// The key "Invoices" matches the queue named invoices whatever the case, and other names
		// fall to DEFAULT. "-2.5ms" is not a path: it is read as the number -2.5, with ms kept as
		// a unit tag, once per name matched.
		Files.writeString(tmp.resolve("rules.json"), "{\"api_name\":\"rules\",\"url\":\"/mq/api\",\"endpoints\":["
				+ "{\"ep_name\":\"queues\",\"url\":\"/queues\",\"selectors\":["
				+ "{\"expr_str\":\"$.queues[*].name\",\"field_expr_str\":\"$.queues[*].messages\",\"type\":\"gauge\",\"metrics\":{\"Invoices\":\"invoices\",\"DEFAULT\":\"other\"}},"
				+ "{\"expr_str\":\"$.queues[*].name\",\"field_expr_str\":\"-2.5ms\",\"type\":\"gauge\",\"metrics\":{\"DEFAULT\":\"lag\"}}]}]}");
		List<String> lines = read(StandIn.config(), tmp.toString());
		assertEquals(List.of(line("rules.queues.invoices", 2, "7.0", ""), line("rules.queues.lag", 2, "-2.5", "\"unit:ms\""),
				line("rules.queues.lag", 2, "-2.5", "\"unit:ms\""), line("rules.queues.other", 2, "0.0", "")), lines);
	}

	@Test
	void itemsWithoutAPathOrWithAnObjectSkipOnlyThemselves() throws Exception {
		Path data = tmp.resolve("data.json");
		// Of the four items, only b has both an id and a status equal to the string "UP". a has no
		// status, the second item has no id, and c's status is an object. So only /items/b is
		// called, and it answers v 1.
		JsonObject documents = JsonParser.parseString("{\"/items\":{\"count\":4,\"data\":[{\"id\":\"a\"},{\"status\":\"UP\"},"
				+ "{\"id\":\"c\",\"status\":{\"up\":true}},{\"id\":\"b\",\"status\":\"UP\"}]},\"/items/b\":{\"v\":1}}").getAsJsonObject();
		JsonObject standIn = JsonParser.parseString(Files.readString(Path.of("stubs/example/anypoint-data.json"))).getAsJsonObject();
		standIn.add("documents", documents);
		Files.writeString(data, standIn.toString());
		// A second server with this changed data, on a port of its own, so the shared one is left
		// as it is.
		JsonObject config = StandIn.config("http://localhost:" + AnypointStandIn.start(0, data.toString()).getAddress().getPort());

		Files.createDirectory(tmp.resolve("apis"));
		Files.writeString(tmp.resolve("apis/items.json"), "{\"api_name\":\"items\",\"url\":\"\",\"endpoints\":["
				+ "{\"ep_name\":\"list\",\"url\":\"/items\",\"selectors\":[{\"field_expr_str\":\"$.count\",\"type\":\"gauge\",\"metrics\":{\"DEFAULT\":\"count\"}}],\"endpoints\":["
				+ "{\"ep_name\":\"flagged\",\"url\":\"/b\",\"only_for\":{\"$.flag\":\"on\"},\"selectors\":[{\"field_expr_str\":\"$.v\",\"type\":\"gauge\",\"metrics\":{\"DEFAULT\":\"v\"}}]},"
				+ "{\"ep_name\":\"item\",\"url\":\"/{id}\",\"parent_root\":\"$.data[*]\",\"parent_data\":{\"id\":\"$.id\"},\"only_for\":{\"$.data[*].status\":\"UP\"},"
				+ "\"uri_params\":{\"id\":\"{id}\"},\"selectors\":[{\"field_expr_str\":\"$.v\",\"type\":\"gauge\",\"metrics\":{\"DEFAULT\":\"v\"}}]}]}]}");
		List<String> lines = read(config, tmp.resolve("apis").toString());
		// The flagged child adds nothing because $.flag is not in the /items answer, and count
		// comes from $.count.
		assertEquals(List.of(line("items.list.count", 2, "4.0", ""), line("items.list.item.v", 2, "1.0", "")), lines);
	}

	@Test
	void failedCallsWaitBetweenAttempts() throws Exception {
		HttpCaller caller = new HttpCaller(StandIn.context(StandIn.config(), new ByteArrayOutputStream(), null).getAuth());
		long start = System.nanoTime();
		// /missing fails on every attempt. With RetryStrategy(2, 1) the call ends as ERROR, and
		// the one-second lower bound below shows the wait between the two attempts.
		assertEquals(ResponseStatus.ERROR, caller.call(new HttpRequest(HttpRequestType.GET, StandIn.url() + "/missing",
				null, null, null, new RetryStrategy(2, 1))).getStatus());
		assertTrue(System.nanoTime() - start >= 1_000_000_000L);
	}
}
