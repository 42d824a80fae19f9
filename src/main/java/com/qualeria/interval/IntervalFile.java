/*
 * Records the current epoch-millisecond time, then a line separator, in Entitlement.tmp under the
 * JVM temp directory.
 */
package com.qualeria.interval;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Saves the current timestamp to the Entitlement.tmp file
 */
public class IntervalFile {
	
	public static void saveFile() throws IOException {
		File parent = new File(System.getProperty("java.io.tmpdir"));
		File tempFile = new File(parent, "Entitlement.tmp");
			// FileWriter opened without append mode truncates the file, so only the newest
			// timestamp is kept.
			FileWriter fileWriter = new FileWriter(tempFile);
			fileWriter.append(String.valueOf(System.currentTimeMillis())).append(System.lineSeparator());
			fileWriter.flush();
			fileWriter.close();
	}
}
