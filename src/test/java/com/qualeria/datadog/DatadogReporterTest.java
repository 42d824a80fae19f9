package com.qualeria.datadog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualeria.StandIn;
import com.qualeria.datadog.reporter.DatadogReporter;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class DatadogReporterTest {

	@Test
	void reportsAssignedProductionVCoresRoundedUp() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DatadogReporter().notifyMe(StandIn.context(StandIn.config(), out, null));
		String name = "{\"name\":\"datadog.marketplace.qualeria.mulesoft_anypoint\",\"report_type\":1,\"value\":1.0,";
		assertEquals(name + "\"tags\":[\"vCoreID:1\"]}" + System.lineSeparator()
				+ name + "\"tags\":[\"vCoreID:2\"]}" + System.lineSeparator(), out.toString());
	}
}
