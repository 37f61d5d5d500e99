/*
 * Names the two ways a podcast episode is delivered: STREAM and DOWNLOAD.
 */
package com.drasania.mp3;

/**
 * Whether podcast episodes are streamed or downloaded first.
 */
enum StreamType {
	STREAM,
	DOWNLOAD
}
