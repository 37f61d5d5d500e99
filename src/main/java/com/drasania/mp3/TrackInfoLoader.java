/*
 * Declares TrackInfoLoader, a public class with no fields or methods.
 */
package com.drasania.mp3;

public class TrackInfoLoader {
}
