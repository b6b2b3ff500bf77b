/*
 * Keeps named Configurable parts in insertion order and writes their state as one pretty-printed
 * JSON object, with each part's save result stored under its registered name. It can also read
 * such an object back and hand each part the element stored under its name. The no-argument save
 * and load build the path from directory and filename, which default to a config folder under the
 * working directory and a fixed file name; the File and String overloads take a path directly.
 * Only registered names are read, so parts must be added before load is called.
 */
package ix.graphs.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;

public class ConfigHandler {
	private final static String
		DEFAULT_DIRECTORY = System.getProperty("user.dir") + File.separatorChar + "config",
		DEFAULT_FILENAME = "muselab_configuration.json";

	/**
	 * A LinkedHashMap keeps registration order, so the saved JSON lists parts in the order they
	 * were added; putting an existing name again replaces its part but keeps its first position.
	 */
	private final LinkedHashMap<String,Configurable> configurables
		= new LinkedHashMap<String,Configurable>();
	private String directory, filename;

	public ConfigHandler() {
		setDirectory(DEFAULT_DIRECTORY);
		setFilename(DEFAULT_FILENAME);
	}

	public void setFilename(String filename) { this.filename = filename; }

	public String getFilename() { return filename; }

	public void setDirectory(String directory) { this.directory = directory; }

	public String getDirectory() { return directory; }

	public void addConfigurable(String name, Configurable configurable) {
		configurables.put(name, configurable);
	}

	public void removeConfigurable(String name) {
		configurables.remove(name);
	}

	/**
	 * Failures of save(File) are caught here and reported by a printed message rather than thrown
	 * to the caller.
	 */
	public void save() throws IOException {
		File file = new File(directory + File.separatorChar + filename);
		try {
			save(file);
		} catch (Exception ex) {
			System.out.println("Invalid configuration file.");
		}
	}

	/**
	 * As with save, a missing file or bad JSON ends in the printed message, and the boolean
	 * returned by load(File) is dropped.
	 */
	public void load() throws FileNotFoundException {
		File file = new File(directory + File.separatorChar + filename);
		try {
			load(file);
		} catch (Exception ex) {
			System.out.println("Invalid configuration file.");
		}
	}

	/**
	 * The file is opened with append set to false, so it is truncated and rewritten in full.
	 */
	public void save(File jsonFile) throws IOException {
		PrintWriter writer = new PrintWriter(new BufferedWriter(
			new FileWriter(jsonFile, false)));
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonObject config = new JsonObject();
		for (String configName : configurables.keySet())
			config.add(configName, configurables.get(configName).save());
		writer.write(gson.toJson(config));
		writer.close();
	}

	public boolean load(File jsonFile) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(jsonFile));

		String jsonString = "";
		try {
			for (String jsonLine = reader.readLine(); jsonLine != null;
					jsonLine = reader.readLine()) {
				jsonString += jsonLine;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		reader.close();
		Gson gson = new Gson();
		// Lines are joined without separators, which JSON tolerates between tokens. The whole text
		// must be a JSON object or getAsJsonObject throws; an empty file gives null from fromJson,
		// and the call fails.
		JsonObject json = gson.fromJson(jsonString, JsonElement.class).getAsJsonObject();

		// This check runs before any part loads, so a null part stops the whole load with false
		// rather than leaving some parts loaded and others not.
		for (String configName : configurables.keySet()) {
			if (configurables.get(configName) == null) {
				return false;
			}
		}
		// A part whose name is absent from the file receives null from json.get and has to cope
		// with that.
		for (String configName : configurables.keySet())
			configurables.get(configName).load(json.get(configName));
		return true;
	}

	public void save(String file) throws IOException {
		save(new File(file));
	}

	public void load(String file) throws IOException {
		load(new File(file));
	}
}
