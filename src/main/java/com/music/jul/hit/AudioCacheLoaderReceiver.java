/*
 * Handles the result broadcasts from the cache-loading service on behalf of an AudioCacheService,
 * sharing that service's fields directly. A reply is acted on only when its filename matches the
 * service's loadFileName, so answers to a load the service no longer waits for are dropped. On
 * success the loaded map replaces the service's cache and gets its own listener, and the switch is
 * announced. On cancel or error the outcome is re-broadcast and the load state is cleared.
 */
package com.music.jul.hit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.music.jul.hit.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");
			// After the state is reset to "" below, a second reply for the same file no longer
			// matches and is ignored.
			if (filename != null && filename.equals(this.service.loadFileName)) {
				this.service.cacheFileName = filename;
				this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.music.jul.hit.extra.AUDIO_CACHE");
				if (filename.equals(this.service.pendingFileName)) {
					this.service.pendingFileName = "";
				}
				// The listener that onCreate attached belongs to the old map object, so the newly
				// received map needs one of its own.
				this.service.cache.setListener(new LoaderCacheListener(this));
				this.service.broadcastLoaded(filename);
				this.service.loading = false;
				this.service.loadFileName = "";
			}
		} else if ("com.music.jul.hit.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");
			if (filename != null && filename.equals(this.service.loadFileName)) {
				this.service.broadcastCancelled(filename);
				this.service.loading = false;
				this.service.loadFileName = "";
			}
		} else if ("com.music.jul.hit.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.music.jul.hit.extra.FILENAME");
			if (filename != null && filename.equals(this.service.loadFileName)) {
				this.service.broadcastError();
				this.service.loading = false;
				this.service.loadFileName = "";
			}
		}


	}

	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
}
