package com.joybits.demomaker.runtime.midp20;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside demo library's DemoMessage, of which the game calls only
 * notifyDestroyed(): it ends the running MIDlet through the host, MicroEmulator.
 */
public final class DemoMessage {
	public static void notifyDestroyed() throws Exception {
		// The host loads the game through its own class loader; the bridge seen from MIDlet's
		// loader is the one that holds the running MIDlet.
		final Class bridge = Class.forName("org.microemu.MIDletBridge", true, MIDlet.class.getClassLoader());
		final MIDlet midlet = (MIDlet) bridge.getMethod("getCurrentMIDlet", new Class[0]).invoke(null, new Object[0]);

		midlet.notifyDestroyed();
	}
}
