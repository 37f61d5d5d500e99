/*
 * Callback that receives one TrackMetadata result through onResult.
 */
package com.drasania.mp3;

public interface TrackInfoListener {
	void onResult(TrackMetadata metadata);
}
