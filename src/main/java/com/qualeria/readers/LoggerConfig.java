/*
 * Points Log4j at a log directory and reloads its configuration. setupLogger loads
 * log4j2.properties from the classpath. With no logDir argument, it resolves default_logdir under
 * ALLUSERSPROFILE on Windows (C:\ProgramData\ if unset) or /var/log/ elsewhere, creating that last
 * level if absent; a given logDir is used unchanged. The path is set as the rmrLogBasePath system
 * property before reconfigure, so the reload sees it.
 */
package com.qualeria.readers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class LoggerConfig {

	private static Path getLogDirPath(String logDir) throws IOException {
		String os = System.getProperty("os.name").toLowerCase();

		Path logDirPath;
		if (os.contains("windows")) {
			String programData = System.getenv("ALLUSERSPROFILE");
			if (programData == null) {
				programData = "C:\\ProgramData\\";
			}
			logDirPath = Paths.get(programData);
		} else {
			logDirPath = Paths.get("/var/log/");
		}

		logDirPath = logDirPath.resolve(logDir);
		// createDirectory makes one level only, so a missing parent directory makes it throw.
		if (Files.notExists(logDirPath, LinkOption.NOFOLLOW_LINKS)) {
			Files.createDirectory(logDirPath);
		}

		return logDirPath;
	}

	public static void setupLogger(String logDir) throws IOException {
		Properties prop = new Properties();
		try (InputStream stream = App.class.getClassLoader().getResourceAsStream("log4j2.properties")) {
			prop.load(stream);
		}

		Path logDirPath = null;

		if (logDir == null) {
			logDirPath = getLogDirPath(prop.getProperty("default_logdir"));
		} else {
			logDirPath = Paths.get(logDir);
		}

		System.setProperty("rmrLogBasePath", logDirPath.toString());
		((LoggerContext) LogManager.getContext(false)).reconfigure();
	}
}
