/*
 * Static helpers around one Gson instance built at class load: gson() hands it out for shared use,
 * and loadJson parses streams with it, turning every failure into an empty result.
 */
package de.selsavel.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reading streams and JSON with one shared Gson instance.
 */
public final class FileTools {

	private static final Logger logger = LoggerFactory.getLogger(FileTools.class);

	/** Thread-safe; writes NaN and infinite numbers (open range limits) instead of failing. */
	private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

	private FileTools() {
	}

	public static Gson gson() {
		return GSON;
	}

	/**
	 * Reads a UTF-8 JSON document into the given type and closes the stream. A null stream (a
	 * missing resource), a read error or invalid JSON gives an empty Optional.
	 */
	public static <T> Optional<T> loadJson(InputStream in, Class<T> type) {
		if (in == null) {
			return Optional.empty();
		}
		// The reader also closes the stream when the try block ends, including after a parse
		// failure.
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			// fromJson returns null for an empty document; ofNullable turns that into an empty
			// Optional as well.
			return Optional.ofNullable(GSON.fromJson(reader, type));
		} catch (IOException | JsonParseException e) {
			logger.error("could not load JSON as {}", type.getSimpleName(), e);
			return Optional.empty();
		}
	}

	/** Reads the rest of the stream; the caller closes it. */
	public static byte[] readStreamToBytes(InputStream in) throws IOException {
		// Loads the whole rest of the stream into memory at once.
		return in.readAllBytes();
	}
}
