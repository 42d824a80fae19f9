/*
 * Starts App and DatadogApp as separate java processes on the current classpath and checks their
 * exit code, standard output and standard error. The cases are wrong arguments, a bad
 * configuration, and runs that stop at the licence checks. run returns those three values as
 * strings. args builds the usual argument list around a JSON config that points at the local
 * Anypoint server which StandIn starts in this JVM.
 */
package com.qualeria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both programs started as the monitoring agent starts them, in a JVM of their own.
 */
class CommandLineTest {

	@TempDir
	Path tmp;

	private String[] run(String mainClass, String... args) throws Exception {
		// Pointing java.io.tmpdir at the per-test folder makes any temp files the child writes
		// land there, fresh for each test.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		File out = tmp.resolve("out.txt").toFile();
		File err = tmp.resolve("err.txt").toFile();
		// Output goes to files that are read after waitFor, so a child writing a lot cannot block
		// on a full pipe.
		int exit = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
		return new String[] { Integer.toString(exit), Files.readString(out.toPath(), StandardCharsets.UTF_8),
				Files.readString(err.toPath(), StandardCharsets.UTF_8) };
	}

	/**
	 * More arguments are appended after the fixed ones, for example "--logdir=" in the
	 * provisioning test.
	 */
	private String[] args(JsonObject config, String dhkey, String... more) {
		List<String> args = new ArrayList<>(List.of("--config=" + config, "--mprefix=anypoint", "--dhkey=" + dhkey,
				"--apis=" + StandIn.APIS, "--prevts=1", "--currentts=2"));
		args.addAll(List.of(more));
		return args.toArray(new String[0]);
	}

	@Test
	void wrongParametersPrintUsageAndExitOne() throws Exception {
		// Only --config is given, so App rejects the call and prints its usage, which lists --apis
		// among the parameters.
		String[] result = run("com.qualeria.readers.App", "--config={}");
		assertEquals("1", result[0]);
		assertTrue(result[2].contains("--apis=[path of the folder containing the APIs definitions]"), result[2]);

		// Six positional words without a --config flag fail on the missing required parameter.
		result = run("com.qualeria.datadog.DatadogApp", "a", "b", "c", "d", "e", "f");
		assertEquals("1", result[0]);
		assertTrue(result[2].contains("The parameter --config is required"), result[2]);
	}

	@Test
	void badConfigurationExitsOneWithTheReason() throws Exception {
		// "{bad" is not valid JSON, so loading the configuration fails before anything is called.
		String[] result = run("com.qualeria.readers.App", "--config={bad", "--mprefix=a", "--dhkey=anypoint",
				"--apis=" + StandIn.APIS, "--prevts=1", "--currentts=2");
		assertEquals("1", result[0]);
		assertTrue(result[2].contains("Failed loading configuration"), result[2]);

		// With the host key unknown_host, the run ends with a NullPointerException on standard
		// error and exit code 1.
		result = run("com.qualeria.readers.App", args(StandIn.config(), "unknown_host"));
		assertEquals("1", result[0]);
		assertTrue(result[2].contains("NullPointerException"), result[2]);
	}

	@Test
	void signedInRunStopsAtTheEntitlementGate() throws Exception {
		// Exit code 2 and an empty standard output: the run signs in but stops when the
		// entitlement report for org-1 fails, before any metric line is printed.
		String[] result = run("com.qualeria.readers.App", args(StandIn.config(), "anypoint"));
		assertEquals("2", result[0], result[2]);
		assertTrue(result[2].contains("Can't report entitlement for orgId org-1"), result[2]);
		assertEquals("", result[1]);
	}

	@Test
	void unprovisionedRunStopsAtProvisioningAndLogsToTheLogDir() throws Exception {
		JsonObject config = StandIn.config();
		// Without customer_key the run takes the provisioning path, which stops when decrypting
		// the API key fails.
		config.remove("customer_key");
		Path logDir = Files.createDirectory(tmp.resolve("logs"));
		String[] result = run("com.qualeria.datadog.DatadogApp", args(config, "anypoint", "--logdir=" + logDir));
		assertEquals("2", result[0], result[2]);
		assertEquals("", result[1]);
		// The failure is logged to remote-metric-reader.log inside the folder given by --logdir,
		// not to the console.
		String log = Files.readString(logDir.resolve("remote-metric-reader.log"));
		assertTrue(log.contains("Failed decrypting the API KEY"), log);
	}
}
