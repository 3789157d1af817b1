/*
 * Packages one player operation that takes a single double value. run() passes the stored plugin,
 * value and call to seek, playback rate or volume, chosen by the opcode.
 */
package com.brivivex.app;

import com.getcapacitor.PluginCall;

public final class PlayerDoubleTask implements Runnable {
	public final int opcode;
	public final NativePlayerPlugin plugin;
	public final double value;
	public final PluginCall call;

	public PlayerDoubleTask(NativePlayerPlugin plugin, double value, PluginCall call, int opcode) {
		this.opcode = opcode;
		this.plugin = plugin;
		this.value = value;
		this.call = call;
	}

	@Override
	public final void run() {
		switch (opcode) {
			case 0:	NativePlayerPlugin.seekToPosition(plugin, value, call); return;
			case 1: NativePlayerPlugin.setPlaybackRate(plugin, value, call); return;
			// Any opcode other than 0 or 1 sets the volume.
			default: NativePlayerPlugin.setVolume(plugin, value, call); return;
		}
	}
}
