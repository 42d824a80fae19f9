package com.qualeria.readers;

import com.qualeria.datadog.exceptions.DatadogReporterException;
import com.qualeria.entitlement.provisioning.CustomerProvisioning;
import com.qualeria.entitlement.provisioning.exceptions.CustomerAlreadyProvisionedException;
import com.qualeria.entitlement.provisioning.exceptions.CustomerProvisioningException;
import com.qualeria.entitlement.reporter.EntitlementReporter;
import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;
import com.qualeria.entitlement.reporter.exceptions.InvalidLicenseException;
import com.qualeria.interval.IntervalChecker;
import com.qualeria.interval.IntervalSubject;
import com.qualeria.readers.outputinterface.builder.CLIOutputInterfaceBuilder;
import com.qualeria.readers.outputinterface.builder.IOutputInterfaceBuilder;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class App {

	/**
	 * Stays null until bootstrap has parsed the parameters, so earlier failures are printed to
	 * System.err instead.
	 */
	private static Logger logger = null;
	private RemoteMetricReader remoteMetricReader;
	protected final IntervalSubject intervalSubject = new IntervalSubject();
	
	//see bootstrap method for the meaning
	private PrintStream systemOut = System.out;

	/**
	 * Read the command line parameter value searching for it by its name
	 * @param param the parameter name including the leading dashes
	 * @param args the application arguments from the main function
	 * @param required if the parameter is required or not. If not required and not
	 * present return null
	 * 
	 * @return the parameter value or null if not found and not required
	 * @throws IllegalArgumentException if not found and required
	 */
	private static String readParam(String param, String[] args, boolean required) throws IllegalArgumentException {
		for (int i = 0; i < args.length; i++) {
			// Matching is by prefix, so the first argument that starts with the name wins. The
			// substring skips the name and the one character after it, normally '='. An argument
			// equal to the bare name throws StringIndexOutOfBoundsException.
			if (args[i].startsWith(param)) {
				return args[i].substring(param.length() + 1);
			}
		}
		if (required)
			throw new IllegalArgumentException(String.format("The parameter %s is required", param));
		else
			return null;
	}

	/**
	 * Configure the application.
	 * 
	 * Hides the System.out stream to prevent libraries logging data on it.
	 * The system.out is used to send information back to Mropperator.
	 * The application will enable its own System.out before returning the errcode.
	 * To send data to Mropperator use systemOut instance.
	 * 
	 * Initialize the logger. If failed, log to systemError and exit.
	 * 
	 * @param args the application arguments from the main function 
	 */
	protected void bootstrap(String[] args) {
		// intercept the standard output
		System.setOut(new PrintStream(System.err));

		try {
			// The six required parameters set the minimum count, but the count alone does not
			// prove each is present; readParam checks them one by one.
			if (args.length < 6)
				throw new IllegalArgumentException("Wrong number of parameters. Expected:" + System.lineSeparator()
						+ "--config=[configuration in JSON format]" + System.lineSeparator()
						+ "--mprefix=[metric prefix]" + System.lineSeparator()
						+ "--dhkey=[default host key name]" + System.lineSeparator()
						+ "--apis=[path of the folder containing the APIs definitions]" + System.lineSeparator()
						+ "--prevts=[the previous execution timestamp]" + System.lineSeparator()
						+ "--currentts=[the current execution timestamp]" + System.lineSeparator()
						+ "--token=[optional access token]" + System.lineSeparator()
						+ "--logdir=[optional path to store the log]");
			String config = readParam("--config", args, true);
			String mprefix = readParam("--mprefix", args, true);
			String dhkey = readParam("--dhkey", args, true);
			String apis = readParam("--apis", args, true);
			String prev = readParam("--prevts", args, true);
			String current= readParam("--currentts", args, true);
			String token = readParam("--token", args, false);
			String logdir = readParam("--logdir", args, false);
			// set up logger before creating it
			if (logdir!=null) {
				// A failure here is printed but is not fatal, and execution continues.
				try {
					LoggerConfig.setupLogger(logdir);
				} catch (Exception ex) {
					System.err.println(String.format("Failed configuring the logger. Reason: %s", ex.getMessage()));
				}
			}
			// Created only after any logdir setup has been attempted.
			logger = LogManager.getLogger(App.class);

			logger.debug(String.format("--mprefix=%s",mprefix));
			logger.debug(String.format("--dhkey=%s",dhkey));
			logger.debug(String.format("--apis=%s",apis));
			logger.debug(String.format("--prevts=%s",prev));
			logger.debug(String.format("--currentts=%s",current));
			// The token value itself is never logged, only whether it was supplied.
			logger.debug(String.format("--token(is null)=%b",token==null));
			logger.debug(String.format("--logdir=%s",logdir));

			IOutputInterfaceBuilder outputInterfaceBuilder = new CLIOutputInterfaceBuilder();
			outputInterfaceBuilder.withJsonConfiguration(config);
			// systemOut was captured when the App was built, before bootstrap redirected
			// System.out, so the reader writes to the original stream.
			outputInterfaceBuilder.withOutputStream(systemOut);
			outputInterfaceBuilder.withMetricPrefix(mprefix);
			outputInterfaceBuilder.withDefaultHostKey(dhkey);
			outputInterfaceBuilder.withApis(apis);
			outputInterfaceBuilder.withPrevTs(prev);
			outputInterfaceBuilder.withCurrentTs(current);
			outputInterfaceBuilder.withAccessToken(token);
			remoteMetricReader = outputInterfaceBuilder.build();
			
			intervalSubject.subscribe(new EntitlementReporter());
			
		} catch (Exception e) {
			String message = "Unexpected program termination while loading the configuration, caught exception type and message: "
					+ e.getClass().getName() + " " + e.getMessage();
			if (logger == null)
				System.err.println(message);
			else
				logger.error(message);
			// Any configuration failure ends the process, so run is never reached.
			System.exit(ExecutionResult.UNEXPECTED_ERROR.getNumVal());
		}
	}
	
	
	protected void run() {
		try {
			CustomerProvisioning customerProvisioning = new CustomerProvisioning();
			// A customer without a key is provisioned and the process exits, so no metrics are
			// read on that run.
			if (!customerProvisioning.checkCustomerKeyConfigured(remoteMetricReader.getContext())) {
				String customerKey = customerProvisioning.provisionCustomer(remoteMetricReader.getContext());
				String message = String.format("Generated customer_key for org_id:%s",
						remoteMetricReader.getContext().getConfig().get(ConfigConstantValues.ORGID).getAsString());
				logger.info(message);
				
				// On this path the customer key is the only text written to the original output.
				systemOut.println(customerKey);
				System.exit(ExecutionResult.CUSTOMER_PROVISIONED.getNumVal());
			}
			IntervalChecker intervalChecker = new IntervalChecker();
			// Entitlement is reported at most once per interval. The timestamp is written only
			// after every observer succeeds, so a failed report is tried again on the next run.
			if(intervalChecker.isIntervalSurpassed()) {
				//notify all observers reporting Entitlement 
				intervalSubject.notifyAllObservers(remoteMetricReader.getContext());
				intervalChecker.updateIntervalFile();
			}
			remoteMetricReader.execute();
		} catch (CustomerAlreadyProvisionedException e) {
			logger.error(e.getMessage());
			System.exit(ExecutionResult.CUSTOMER_ALREADY_PROVISIONED_ERROR.getNumVal());
		} catch (DatadogReporterException | EntitlementReporterException | InvalidLicenseException | CustomerProvisioningException e) {
			String message = "Program termination, exception type and message: " + e.getClass().getName() + " "
					+ e.getMessage();
			logger.error(message);
			// All reporting, license and provisioning failures listed here share one exit code.
			System.exit(ExecutionResult.LICENSE_ERROR.getNumVal());
		} catch (Exception e) {
			String message = "Unexpected program runtime termination, caught exception type and message: "
					+ e.getClass().getName() + " " + e.getMessage();
			logger.error(message);
			System.exit(ExecutionResult.UNEXPECTED_ERROR.getNumVal());
		}
	} 

	public static void main(String[] args) {
		App app = new App();
		app.bootstrap(args);
		app.run();
		// Reached only when run returns normally, because every failure path has already exited
		// with its own code.
		System.exit(ExecutionResult.OK.getNumVal());
	}
	
}
