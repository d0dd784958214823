/*
 * Robolectric tests that build a fresh ActivityBase with a CorePlugin stored under "core" before
 * each test, then check typed configuration lookup and how emit routes an event to plugins. Probe
 * plugins register themselves in the activity under a key, so others can listen to them by name.
 * Each Probe records every event it receives and returns a preset answer. The tests can therefore
 * check both who heard an event and the array that emit collects from the answers.
 */
package com.evdarix.plugin.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Configuration looked up by name, and the event rules of plugin/core. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * A plugin that stands in as emitter, listener, relay or target. Its callback must be bound by
	 * name with bind(...).to("onEvent") before it hears anything.
	 */
	public static class Probe extends Plugin {
		final List<String> heard = new ArrayList<String>();
		Object answer;

		public Probe(ActivityBase context, String key) {
			super(context);
			// Registering under the key is what lets listen("emitter") or listen("core") find this
			// plugin by name.
			context.set(key, this);
		}

		public Object onEvent(Event event) {
			// Records the event name, plus ":" and the first parameter when there is one. For
			// example, emit("ping", "a") gives "ping:a", and an event with null or empty params
			// gives just "ping".
			heard.add(event.name + (event.params != null && event.params.length > 0 ? ":" + event.params[0] : ""));
			// Null unless a test sets it. This value is what emit puts into its result array, and
			// what the back_pressed handling reads.
			return answer;
		}
	}

	private ActivityBase activity;
	private CorePlugin core;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ActivityBase.class).create().get();
		core = new CorePlugin(activity);
		// Stored under "core" so that a probe can listen("core") by name.
		activity.set("core", core);
	}

	@Test
	public void configIsReadByNameWithItsTypeAndCached() {
		// Each getter reads the named value and returns it in its own type: string, boolean, int,
		// color int, drawable or float.
		assertEquals("lentreprise", core.getString("point_of_sale_slug"));
		assertTrue(core.getBoolean("multi_title_catalog"));
		assertEquals(12, core.getInteger("num_issues"));
		assertEquals(0xffb71c1c, core.getColor("splashscreen_indicator_color"));
		assertNotNull(core.getDrawable("button_action"));
		assertEquals(0.75f, core.getFloat("splashscreen_portrait_indicator_y"), 0.0001f);
		assertEquals("request_settings", core.getString("settings_button_event"));
		// a missing key gives the default, and the first answer stays
		assertEquals("fallback", core.getString("no_such_key", "fallback"));
		// The second call passes "other" yet still gets "fallback", so the answer from the first
		// lookup of a key is kept and a later default is ignored.
		assertEquals("fallback", core.getString("no_such_key", "other"));
		// With no default given, a missing string comes back as null, while a missing integer
		// comes back as -1.
		assertNull(core.getString("product_id_for_unknown"));
		assertEquals(-1, core.getInteger("no_such_integer"));
	}

	@Test
	public void emitReachesListenersThenGlobalListenersOnceEach() {
		Probe emitter = new Probe(activity, "emitter");
		Probe listener = new Probe(activity, "listener");
		Probe global = new Probe(activity, "global");
		emitter.bind("ping").to("onEvent");
		listener.bind("ping").to("onEvent");
		global.bind("ping").to("onEvent");
		listener.answer = "listener";
		global.answer = "global";
		listener.listen("emitter");
		global.listen("emitter");
		global.listenToAll();
		// The emitter also listens to all, yet the assertion below requires that it never hears
		// its own event.
		emitter.listenToAll();

		// The results come in order, direct listeners first and then global listeners, with one
		// entry per callback that ran. That is why the expected array is {"listener", "global"}.
		Object[] results = emitter.emit("ping", "a");

		assertArrayEquals(new Object[] { "listener", "global" }, results);
		assertEquals(1, global.heard.size());
		assertTrue("an emitter never runs its own callbacks", emitter.heard.isEmpty());
	}

	@Test
	public void ofLimitsDirectListenersToTheEmitterType() {
		Probe emitter = new Probe(activity, "emitter");
		Probe listener = new Probe(activity, "listener");
		// of(CorePlugin.class) limits this callback to events whose emitter is a CorePlugin. The
		// probe's own emit is therefore ignored, and only core's ping is recorded.
		listener.bind("ping").of(CorePlugin.class).to("onEvent");
		listener.listen("emitter", "core");

		emitter.emit("ping", "from probe");
		core.emit("ping", "from core");

		assertEquals(1, listener.heard.size());
		assertEquals("ping:from core", listener.heard.get(0));
	}

	@Test
	public void backPressedIsConsumedByATrueAnswer() {
		Probe plugin = new Probe(activity, "plugin");
		plugin.bind("back_pressed").to("onEvent");
		// Listening to the activity itself is how back_pressed reaches the plugin.
		plugin.listen(activity);

		plugin.answer = Boolean.TRUE;
		// A TRUE answer consumes back, so the activity must not start finishing.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		plugin.answer = Boolean.FALSE;
		// A FALSE answer lets the default back handling run, which finishes the activity. The
		// callback still ran both times.
		activity.onBackPressed();
		assertEquals(2, plugin.heard.size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anEventBuiltWithoutParamsReachesTheListenersOfAPluginAndOfTheActivity() {
		Probe emitter = new Probe(activity, "emitter");
		Probe listener = new Probe(activity, "listener");
		listener.bind("ping").to("onEvent");
		listener.listen(emitter, activity);

		// An Event passed as the only argument is recorded as plain "ping" with no ":" suffix. The
		// callback therefore receives that Event itself, with its empty params, and not a wrapper
		// holding it.
		emitter.emit("ping", new Event(activity, "ping", emitter));
		activity.emit("ping", new Event(activity, "ping", activity));

		assertEquals(List.of("ping", "ping"), listener.heard);
	}

	@Test
	public void aCallbackOfTwoNamesForwardsEachOfItsEventsOnceToItsTarget() {
		Probe emitter = new Probe(activity, "emitter");
		Probe target = new Probe(activity, "target");
		Probe relay = new Probe(activity, "relay");
		Probe listener = new Probe(activity, "listener");
		// One callback bound to two names hears both ping and pong.
		listener.bind("ping", "pong").to("onEvent");
		listener.listen(target);
		// the activity and a plugin each pass the emitter's ping and pong on to the target
		activity.bind("ping", "pong").forward(target);
		relay.bind("ping", "pong").forward(target);
		activity.listen(emitter);
		relay.listen(emitter);

		emitter.emit("ping", "a");
		emitter.emit("pong", "b");

		// Each event arrives twice, once through the activity's forward and once through the
		// relay's. Each forward passes it on once, and the events keep their emit order.
		assertEquals(List.of("ping:a", "ping:a", "pong:b", "pong:b"), listener.heard);
	}
}
