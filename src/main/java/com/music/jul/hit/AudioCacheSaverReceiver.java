/*
 * Handles the result broadcasts from the cache-saving service for the save the AudioCacheService
 * has in progress, identified by saveFileName. Each outcome (saved, cancelled or error) is
 * re-broadcast, the save state is cleared, and then any file that select queued in pendingFileName
 * is loaded. Switching cache files therefore runs in two steps: select saves the current map, and
 * this receiver starts the load once that save has ended, whatever its outcome.
 */
package com.music.jul.hit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.music.jul.hit.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");
			// A reply for any other filename belongs to an older save and is dropped.
			if (filename != null && filename.equals(this.service.saveFileName)) {
				this.service.broadcastSaved(filename);
				this.service.saving = false;
				this.service.saveFileName = "";
				// Example: with cacheFileName "a.dat", select("b.dat") sets pending to "b.dat" and
				// saves "a.dat"; when SAVED for "a.dat" arrives here, loadCache("b.dat") begins.
				if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
					this.service.loadCache(this.service.pendingFileName);
					this.service.pendingFileName = "";
				}
			}
		} else if ("com.music.jul.hit.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");
			if (filename != null && filename.equals(this.service.saveFileName)) {
				this.service.broadcastCancelled(filename);
				this.service.saving = false;
				this.service.saveFileName = "";
				// A cancelled or failed save still goes on to the pending load, so the switch
				// proceeds even when the old map was not written.
				if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
					this.service.loadCache(this.service.pendingFileName);
					this.service.pendingFileName = "";
				}
			}
		} else if ("com.music.jul.hit.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");
			if (filename != null && filename.equals(this.service.saveFileName)) {
				this.service.broadcastError();
				this.service.saving = false;
				this.service.saveFileName = "";
				if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
					this.service.loadCache(this.service.pendingFileName);
					this.service.pendingFileName = "";
				}
			}
		}
	}

	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
}
