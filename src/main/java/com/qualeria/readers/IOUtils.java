package com.qualeria.readers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collector;
import java.util.stream.Stream;

public class IOUtils {

	/**
	 * Returns the config json array loading all the json files under the given path.
	 * If filter is not null, read just json conf files that are declared or present in this array
	 * 
	 * @param path directory holding the json config files
	 * @param filter names of the config files to load, or null for all
	 * @return the loaded configs
	 * @throws IOException
	 */
	public static JsonArray loadConfig(String path, JsonArray filter) throws IOException {
		
		// A file loads only if its name without ".json" appears quoted in the filter's JSON text.
		// Example: ["users"] loads users.json. A null filter loads every file, but an empty array
		// loads none.
		final String apiFilterString = (filter == null) ? "" : filter.toString();
		final String ext = ".json";
		// Lists only the directory's direct entries, with no recursion, and the result order is
		// not fixed.
		try (Stream<Path> files = Files.list(new File(path).toPath())) {
			return files.
				filter(file -> file.toString().endsWith(".json")).
				filter(file -> apiFilterString.isEmpty() || 
						(apiFilterString.contains("\"" + 
								file.getFileName().toString().substring(0, file.getFileName().toString().length() - ext.length()) + "\"")))
				.map(file -> {
			JsonObject jsonObject;
			try (BufferedReader br = new BufferedReader(new FileReader(file.toString()))) {
				jsonObject = JsonParser.parseReader(br).getAsJsonObject();
			} catch (IOException e1) {
				// A file that disappears after listing is skipped. Parse errors still propagate.
				jsonObject = null;
			}
			return jsonObject;
		})
		.filter(config -> config != null)
		.collect(Collector.of(
				() -> new JsonArray(), 
				(result, config) -> result.add(config), 
				(result1, result2) -> { 
					for (JsonElement element : result2) result1.add(element); 
					return result1;
				})
		);	
		}
	}
	
}
