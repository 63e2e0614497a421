package com.pellavan.mosaic.preview;

/**
 * Callbacks from the album preview to its Activity when pages turn and when the covers open or
 * close.
 */
public interface AlbumActivityListener {
	/**
	 * Signalize to Activity that page is turning
	 */
	void onPageTurned();
	
	/**
	 * Signalize to Activity that last page is turning
	 */
	void onLastPageTurned();
	
	/**
	 * Signalize to Activity that page of front cover is being opened
	 */
	void onFrontCoverOpened();
	
	/**
	 * Signalize to Activity that front cover is closed
	 */
	void onFrontCoverClosed();
	
	/**
	 * Signalize to Activity that page of back cover is being opened
	 */
	void onBackCoverOpened();
	
	/**
	 * Signalize to Activity that back cover is closed
	 */
	void onBackCoverClosed();
}
