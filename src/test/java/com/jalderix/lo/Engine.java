package com.jalderix.lo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the engine side of an activity, and engine lines without the handle that counts up per LoView. */
final class Engine {

	static Bridge bridge(LoActivity activity) {
		return ((LoView) activity.getLayout().getChildAt(0)).getBridge();
	}

	static String strip(String line) {
		return line.replaceFirst(" \\d+", "");
	}

	static List<String> lines(EngineLog engine, String prefix) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : engine.lines()) {
			if (line.startsWith(prefix)) {
				lines.add(strip(line));
			}
		}
		return lines;
	}
}
