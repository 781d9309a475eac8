/*
 * Wraps one MediaPlayer around a SurfaceView and a stream URL. createPlayer builds the player and
 * prepares it asynchronously, the prepared listener starts playback, and play, pause and stop then
 * act on that same player. The prepared flag records whether the player may start, pause or stop,
 * and releasePlayer clears it together with the player.
 */
package com.welnorel.wearcam.rtsp;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceView;

/**
 * The camera's live stream (RTSP) played on a SurfaceView through android.media.MediaPlayer.
 * Every call is safe before createPlayer and after releasePlayer.
 */
public class VideoPlayerView {
	private SurfaceView surfaceView;
	private String url;
	private Context context;
	private MediaPlayer player;
	/**
	 * Set only by the prepared listener and cleared by stop and releasePlayer; pause and stop do
	 * nothing while it is false.
	 */
	private boolean prepared = false;

	public VideoPlayerView(SurfaceView surfaceView, String url, Context context) {
		this.surfaceView = surfaceView;
		this.url = url;
		this.context = context;
	}

	/** Opens the stream; it starts playing once prepared. */
	public void createPlayer() {
		// Any earlier player is released first, so a second createPlayer never leaves two players
		// bound to the surface.
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				mp.start();
			}
		});
		try {
			player.setDisplay(surfaceView.getHolder());
			player.setDataSource(context, Uri.parse(url));
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// On a bad URL or surface the half-built player is dropped, so getPlayerState then
			// reports false.
			releasePlayer();
		}
	}

	/** True once a player has been created and not released. */
	public boolean getPlayerState() {
		return player != null;
	}

	/** Plays again; a stopped stream is prepared anew first. */
	public void play() {
		if (player == null) {
			return;
		}
		if (prepared) {
			player.start();
		} else {
			try {
				player.prepareAsync();
			} catch (IllegalStateException e) {
				// still preparing: it starts when prepared
			}
		}
	}

	public void pause() {
		if (player != null && prepared) {
			player.pause();
		}
	}

	public void stop() {
		if (player != null && prepared) {
			player.stop();
			// After stop the player must be prepared again before it can start, which is why play
			// calls prepareAsync while this is false.
			prepared = false;
		}
	}

	public void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			prepared = false;
		}
	}
}
