package com.qualeria.interval;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

/**
 * Class that applies a minimum interval for the Entitlement Reporter
 */
public class IntervalChecker {
	
	public IntervalChecker() {
	}
	
	/**
	 * isIntervalSurpassed and updateIntervalFile both use this path, so they share one timestamp
	 * file per temp directory.
	 */
	protected File getTempFile() {
		String tempDir = System.getProperty("java.io.tmpdir");
		return new File(tempDir, "Interval.tmp");
	}
	
	/**
	 * Reads the mininterval env var and checks if it's surpassed of not.
	 *
	 * @return true if the interval is surpassed, or doesn't exists. false if it exists and didn't surpassed yet
	 */
	public boolean isIntervalSurpassed() {
		// Read the interval conf env var "mininterval". It defaults to 5 minutes
		String interval = (System.getenv("mininterval") != null) ?  System.getenv("mininterval") : "5";
		// A mininterval value that is not an integer throws NumberFormatException here, before the
		// file is read.
		Integer setInterval = Integer.parseInt(interval);
		
		File temp = getTempFile();
		
		if (temp.getAbsoluteFile().isFile() || temp.getAbsoluteFile().exists()) {
			try (FileInputStream fileInput = new FileInputStream(temp.getAbsoluteFile())) {
				Scanner scanner = new Scanner(fileInput);
				try {
					if (scanner.hasNextLine()) {
						String line = scanner.nextLine();
						scanner.close();
						long storedTs = Long.parseLong(line);
						long currentTs = System.currentTimeMillis();
						long diff = currentTs - storedTs;
						// Get interval in minutes
						int diffMinutes = (int) ((diff / 1000) / 60);
						// A negative difference means the stored time is ahead of the clock, and
						// that also counts as surpassed.
						if (diffMinutes > setInterval || diffMinutes < 0)
							return true;
						return false;
					}
				} finally {
					scanner.close();
				}
			} catch (IOException e) {
				// an unreadable file counts as a surpassed interval
			}
		}
		// Reached when the file is absent, empty or unreadable.
		return true;
	}
	
	/** Change the content of the interval.tmp file
	 * @throws IOException 
	 */
	public void updateIntervalFile() throws IOException  {
			FileWriter fileWriter = new FileWriter(getTempFile());
			fileWriter.append(String.valueOf(System.currentTimeMillis())).append(System.lineSeparator());
			fileWriter.flush();
			fileWriter.close();
	}
}
