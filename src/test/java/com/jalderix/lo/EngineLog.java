package com.jalderix.lo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What reached the engine stand-in (stubs/lo) since this log was made: the lines it appends to the
 * file that LO_ENGINE_LOG names.
 */
public class EngineLog {
	private static final File FILE = new File(System.getenv("LO_ENGINE_LOG"));
	private final long start = FILE.length();

	public List<String> lines() throws IOException {
		List<String> lines = new ArrayList<>();
		if (!FILE.exists()) {
			return lines;
		}
		try (RandomAccessFile in = new RandomAccessFile(FILE, "r")) {
			in.seek(start);
			byte[] bytes = new byte[(int) (in.length() - start)];
			in.readFully(bytes);
			for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/**
	 * Waits (running the main looper) up to five seconds for a line that starts with the given text,
	 * since the engine is called from the render thread, and returns it.
	 */
	public String await(String prefix) throws IOException, InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String line : lines()) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No engine line \"" + prefix + "\" in " + lines());
	}
}
