/*
 * Packages one player operation that takes an int. run() passes index, call and plugin, in that
 * argument order, to setMaxHeight for opcode 0.
 */
package com.brivivex.app;

import com.getcapacitor.PluginCall;

public final class PlayerIntTask implements Runnable {
	public final int opcode;
	public final NativePlayerPlugin plugin;
	public final int index;
	public final PluginCall call;

	public PlayerIntTask(NativePlayerPlugin plugin, int index, PluginCall call, int opcode) {
		this.opcode = opcode;
		this.plugin = plugin;
		this.index = index;
		this.call = call;
	}

	@Override
	public final void run() {
		switch (opcode) {
			case 0:	NativePlayerPlugin.setMaxHeight(index, call, plugin); return;
			// Every other opcode, including negative values, goes to setOrientationMode.
			default: NativePlayerPlugin.setOrientationMode(index, call, plugin); return;
		}
	}
}
