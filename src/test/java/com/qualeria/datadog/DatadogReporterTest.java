/*
 * Runs DatadogReporter on a context built from the example config against the local Anypoint
 * server. It checks both the vCore lines it prints and the error it raises for an org the server
 * does not know.
 */
package com.qualeria.datadog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.qualeria.StandIn;
import com.qualeria.datadog.exceptions.DatadogReporterException;
import com.qualeria.datadog.reporter.DatadogReporter;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class DatadogReporterTest {

	@Test
	void reportsAssignedProductionVCoresRoundedUp() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DatadogReporter().notifyMe(StandIn.context(StandIn.config(), out, null));
		// The example org assigns 1.5 production vCores, which rounds up to 2. That gives two
		// lines with value 1.0, tagged vCoreID:1 and vCoreID:2, in that order.
		String name = "{\"name\":\"datadog.marketplace.qualeria.mulesoft_anypoint\",\"report_type\":1,\"value\":1.0,";
		assertEquals(name + "\"tags\":[\"vCoreID:1\"]}" + System.lineSeparator()
				+ name + "\"tags\":[\"vCoreID:2\"]}" + System.lineSeparator(), out.toString());
	}

	@Test
	void anErrorAnswerFailsNamingTheOrg() throws Exception {
		JsonObject config = StandIn.config();
		// The server has no data for org-unknown, so the vCore request fails, and the message
		// carries the org id from the config.
		config.addProperty("org_id", "org-unknown");
		Object context = StandIn.context(config, new ByteArrayOutputStream(), null);
		DatadogReporterException error = assertThrows(DatadogReporterException.class,
				() -> new DatadogReporter().notifyMe(context));
		assertEquals("Can't report vCores information for orgId org-unknown", error.getMessage());
	}
}
