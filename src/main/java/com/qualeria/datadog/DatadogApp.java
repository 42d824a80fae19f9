/*
 * Starts the application: after the base bootstrap, a DatadogReporter is subscribed to the
 * inherited intervalSubject, then run executes and the process exits with the OK code.
 */
package com.qualeria.datadog;

import com.qualeria.datadog.reporter.DatadogReporter;
import com.qualeria.readers.App;
import com.qualeria.readers.ExecutionResult;

public class DatadogApp extends App {
	
	@Override
	protected void bootstrap(String[] args) {
		super.bootstrap(args);

		intervalSubject.subscribe(new DatadogReporter());
	}
	
	public static void main(String[] args) {
		DatadogApp app = new DatadogApp();
		app.bootstrap(args);
		app.run();
		System.exit(ExecutionResult.OK.getNumVal());
	}
}
