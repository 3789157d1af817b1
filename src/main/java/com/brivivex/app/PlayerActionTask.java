/*
 * Packages one plugin call as a Runnable, so the call can be handed off and run later. The opcode,
 * plugin and call are fixed at construction. run() uses the opcode to pick which
 * NativePlayerPlugin static method gets the stored plugin and call.
 */
package com.brivivex.app;

import com.getcapacitor.PluginCall;

public final class PlayerActionTask implements Runnable {
	public final int opcode;
	public final NativePlayerPlugin plugin;
	public final PluginCall call;

	public PlayerActionTask(int opcode, PluginCall call, NativePlayerPlugin plugin) {
		this.opcode = opcode;
		this.plugin = plugin;
		this.call = call;
	}

	@Override
	public final void run() {
		switch (opcode) {
			case 0:	NativePlayerPlugin.getPlayerStateAsync(plugin, call); return;
			case 1:	NativePlayerPlugin.applySubtitleOptions(plugin, call); return;
			case 2:	NativePlayerPlugin.pausePlayback(plugin, call); return;
			case 3:	NativePlayerPlugin.stopPlayback(plugin, call); return;
			case 4: NativePlayerPlugin.playPlayback(plugin, call); return;
			case 5: NativePlayerPlugin.enterPipAsync(plugin, call); return;
			case 6:	NativePlayerPlugin.setResizeModeAsync(plugin, call); return;
			// Any opcode outside 0 to 6, including negative values, falls through to the track
			// query.
			default: NativePlayerPlugin.getTracksAsync(plugin, call); return;
		}
	}
}
