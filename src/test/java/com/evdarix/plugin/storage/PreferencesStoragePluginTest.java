/*
 * Checks the storage plugin's round trip through the event dispatcher. One dispatcher, with a
 * PreferencesStoragePlugin listening, takes the "save" events; a second one, wired the same way on
 * the same activity, answers "load". Because the second plugin is new, what it loads can only come
 * from what the first one stored.
 */
package com.evdarix.plugin.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.EventDispatcher;

/** Values saved through "save" come back from "load" with their type, in a new plugin instance. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesStoragePluginTest {

	/**
	 * Each call wires a fresh plugin to a fresh dispatcher.
	 */
	private static EventDispatcher emitterFor(ActivityBase activity) {
		EventDispatcher emitter = new EventDispatcher(activity);
		new PreferencesStoragePlugin(activity).listen(emitter);
		return emitter;
	}

	@Test
	public void savedValuesKeepTheirTypeAcrossANewPluginAndNullRemoves() {
		ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).create().get();
		EventDispatcher emitter = emitterFor(activity);
		ArrayList<HashMap<String, String>> purchases = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> purchase = new HashMap<String, String>();
		purchase.put("issueMid", "3001");
		// The null map value must survive the round trip, since equality below compares whole
		// maps.
		purchase.put("price", null);
		purchases.add(purchase);
		emitter.emit("save", "cover_ratio_1001", "1.3333");
		emitter.emit("save", "issues_purchase", purchases);
		emitter.emit("save", "auth_member", "member");
		// Saving null over a value already set removes the key, so its load below gives null.
		emitter.emit("save", "auth_member", null);

		EventDispatcher later = emitterFor(activity);
		// The first element of emit's result carries the loaded value.
		assertEquals("1.3333", later.emit("load", "cover_ratio_1001")[0]);
		Object loaded = later.emit("load", "issues_purchase")[0];
		assertTrue(loaded instanceof ArrayList && ((ArrayList<?>) loaded).get(0) instanceof HashMap);
		assertEquals(purchases, loaded);
		assertNull(later.emit("load", "auth_member")[0]);
	}
}
