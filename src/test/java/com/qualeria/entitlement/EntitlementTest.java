/*
 * Tests each licence step on its own: fetching the entitlement, asking for a presigned URL,
 * uploading the report, checking the customer key and the interval file. A loopback HttpServer
 * started before each test and stopped after it plays the upload and licence endpoints. It stores
 * every request body in received, so tests can check both what was sent and how many times.
 */
package com.qualeria.entitlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeria.StandIn;
import com.qualeria.entitlement.provisioning.CustomerProvisioning;
import com.qualeria.entitlement.reporter.AnypointRetriever;
import com.qualeria.entitlement.reporter.Logger;
import com.qualeria.entitlement.reporter.PresignedURL;
import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;
import com.qualeria.entitlement.reporter.exceptions.InvalidLicenseException;
import com.qualeria.interval.IntervalChecker;
import com.qualeria.readers.RemoteMetricReaderContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence paths behind the gate: each part run directly.
 */
class EntitlementTest {

	@TempDir
	Path tmp;

	/** Local receiver: /upload answers 204, anything else 403; every request body is kept. */
	private HttpServer receiver;
	/**
	 * A thread-safe list, because the server's handler threads add to it while the test thread
	 * reads it.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startReceiver() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; receiverUrl reads the
		// chosen port back.
		receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		receiver.createContext("/", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/upload") ? 204 : 403, -1);
			exchange.close();
		});
		receiver.start();
	}

	@AfterEach
	void stopReceiver() {
		receiver.stop(0);
	}

	private String receiverUrl(String path) {
		return "http://localhost:" + receiver.getAddress().getPort() + path;
	}

	@Test
	void retrieverFetchesTheOrgEntitlementReconnectingOnce() throws Exception {
		// The given token is stale, so the first request is refused and the retriever signs in
		// again once before the entitlement comes back.
		RemoteMetricReaderContext context = StandIn.context(StandIn.config(), new ByteArrayOutputStream(), "stale-token");
		InputStream body = new AnypointRetriever().call(context.getAuth(), "org-1",
				StandIn.url() + context.getProperties().getProperty("entitlementUrl"));
		JsonObject org = JsonParser.parseString(new String(body.readAllBytes())).getAsJsonObject();
		// The example org-1 entitlement assigns 1.5 production vCores.
		assertEquals(1.5, org.getAsJsonObject("entitlements").getAsJsonObject("vCoresProduction").get("assigned").getAsDouble());
	}

	@Test
	void refusedPresignedUrlIsAnInvalidLicenseAfterOneRetry() {
		// /license always answers 403. PresignedURL tries a second time and then gives up with
		// InvalidLicenseException, which makes two bodies in received.
		assertThrows(InvalidLicenseException.class,
				() -> new PresignedURL().call("org-1", "api-key", "customer-key", receiverUrl("/license")));
		assertEquals(2, received.size());
		assertTrue(received.get(0).contains("\"customerKey\":\"customer-key\""), received.get(0));
	}

	@Test
	void loggerUploadsFieldsBeforeTheFile() throws Exception {
		// The presigned answer is wrapped as presignedUrlData.data, and its url points the upload
		// at this receiver's /upload, which answers 204.
		String presigned = "{\"presignedUrlData\":{\"data\":{\"url\":\"" + receiverUrl("/upload") + "\",\"fields\":{"
				+ "\"key\":\"k\",\"X-Amz-Algorithm\":\"a\",\"X-Amz-Credential\":\"c\",\"X-Amz-Date\":\"d\","
				+ "\"X-Amz-Security-Token\":\"t\",\"Policy\":\"p\",\"X-Amz-Signature\":\"s\"}}}}";
		String entitlement = "{\"vCoresProduction\":{\"assigned\":1.5}}";
		new Logger().write(new ByteArrayInputStream(entitlement.getBytes()), new ByteArrayInputStream(presigned.getBytes()), "org-1");

		String body = received.get(0);
		// Each part is searched for after the previous match, so the loop checks the order of the
		// key, the signing fields and policy, then the file part holding the entitlement JSON.
		int previous = -1;
		for (String part : new String[] { "name=\"key\"\r\n\r\nk\r\n", "name=\"X-Amz-Algorithm\"\r\n\r\na\r\n",
				"name=\"X-Amz-Credential\"", "name=\"X-Amz-Date\"", "name=\"X-Amz-Security-Token\"", "name=\"Policy\"",
				"name=\"X-Amz-Signature\"\r\n\r\ns\r\n", "name=\"file\"", "\r\n\r\n" + entitlement + "\r\n" }) {
			int at = body.indexOf(part, previous + 1);
			assertTrue(at > previous, part + " out of order in " + body);
			previous = at;
		}

		// A presigned answer without the presignedUrlData wrapper makes write fail with
		// EntitlementReporterException.
		assertThrows(EntitlementReporterException.class, () -> new Logger().write(new ByteArrayInputStream(new byte[0]),
				new ByteArrayInputStream("{\"data\":{}}".getBytes()), "org-1"));
	}

	@Test
	void customerKeyCountsOnlyWhenNotEmpty() throws Exception {
		JsonObject config = StandIn.config();
		RemoteMetricReaderContext context = StandIn.context(config, new ByteArrayOutputStream(), "token");
		CustomerProvisioning provisioning = new CustomerProvisioning();
		// The context keeps the same JsonObject, so later edits to config are seen. An empty
		// string, a JSON null and a missing key all count as not configured.
		assertTrue(provisioning.checkCustomerKeyConfigured(context));
		config.addProperty("customer_key", "");
		assertFalse(provisioning.checkCustomerKeyConfigured(context));
		config.add("customer_key", JsonNull.INSTANCE);
		assertFalse(provisioning.checkCustomerKeyConfigured(context));
		config.remove("customer_key");
		assertFalse(provisioning.checkCustomerKeyConfigured(context));
	}

	@Test
	void intervalPassesWhenTheFileIsMissingOrOld() throws Exception {
		File file = tmp.resolve("Interval.tmp").toFile();
		// Overriding getTempFile points the checker at the per-test folder instead of its usual
		// file.
		IntervalChecker checker = new IntervalChecker() {
			@Override
			protected File getTempFile() {
				return file;
			}
		};
		// With no file yet, the interval counts as surpassed.
		assertTrue(checker.isIntervalSurpassed());
		// Writing the current time makes an immediate check fail.
		checker.updateIntervalFile();
		assertFalse(checker.isIntervalSurpassed());
		// A timestamp from ten minutes ago counts as surpassed again.
		Files.writeString(file.toPath(), Long.toString(System.currentTimeMillis() - 10 * 60 * 1000));
		assertTrue(checker.isIntervalSurpassed());
	}
}
