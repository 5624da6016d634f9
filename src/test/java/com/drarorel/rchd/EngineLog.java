/*
 * Collects, in logged order, the messages that Robolectric's ShadowLog captured under the
 * gbox3engine tag, so tests can assert which engine calls ran and with what arguments.
 */
package com.drarorel.rchd;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The calls that reached the engine stand-in, read from its log tag. */
final class EngineLog {
	private EngineLog() {
	}

	static List<String> calls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gbox3engine")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** The engine calls that start with prefix, e.g. "step(". */
	static List<String> calls(String prefix) {
		List<String> found = new ArrayList<>();
		for (String call : calls()) {
			// Only the start is matched, so "create(" also matches "create(assets, ...".
			if (call.startsWith(prefix)) {
				found.add(call);
			}
		}
		return found;
	}
}
