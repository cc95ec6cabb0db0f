package com.lorlarix.bmm823.ui.main;

/**
 * Code branching on this type must cover both the artist and album cases.
 */
public enum AlbumOrArtistItemType {
		ARTISTS, ALBUMS
	}
