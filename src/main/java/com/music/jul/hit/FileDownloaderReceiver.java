/*
 * Turns FileDownloader broadcasts into updates of the AudioCacheService map and re-announces them
 * under AudioCache actions. Only URIs that are present in the current map are handled. Progress
 * sets DOWNLOADING, completion marks the item downloaded and keeps the autoplay flag, cancellation
 * only sets the status, and errors set ERROR before sending one of two error broadcasts.
 */
package com.music.jul.hit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String fromUri;
		if ("com.music.jul.hit.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			fromUri = intent.getStringExtra("com.music.jul.hit.extra.FROM_URI");
			// URIs missing from the map are ignored, including entries that disappeared because a
			// load replaced the whole map during the download.
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				String toPath = intent.getStringExtra("com.music.jul.hit.extra.TO_PATH");
				this.service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
				this.service.broadcastDownloading(fromUri, toPath);
			}
		}
		if ("com.music.jul.hit.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			fromUri = intent.getStringExtra("com.music.jul.hit.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				String toPath = intent.getStringExtra("com.music.jul.hit.extra.TO_PATH");
				// Completion sets both the downloaded flag and the DOWNLOADED status, and the
				// AUTOPLAY flag that download() gave the downloader is passed on to listeners.
				this.service.cache.setDownloaded(fromUri, true);
				this.service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.music.jul.hit.extra.AUTOPLAY", false);
				this.service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		} else if ("com.music.jul.hit.FileDownloader.broadcast.CANCELLED".equals(action)) {
			fromUri = intent.getStringExtra("com.music.jul.hit.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				// A cancelled download only changes the status; no broadcast follows.
				this.service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
			}
		} else if ("com.music.jul.hit.FileDownloader.broadcast.ERROR".equals(action)) {
			fromUri = intent.getStringExtra("com.music.jul.hit.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				this.service.cache.setStatus(fromUri, DownloadStatus.ERROR);

				String errorMessage = intent
						.getStringExtra("com.music.jul.hit.extra.ERROR_MESSAGE");
				// With a message, listeners get the URI and the text; without one, broadcastError
				// sends an empty FILE, so the URI is not passed on.
				if (errorMessage != null && errorMessage.length() > 0)
					this.service.broadcastErrorMessage(fromUri, errorMessage);
				else
					this.service.broadcastError();
			}
		}
	}

	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
}
