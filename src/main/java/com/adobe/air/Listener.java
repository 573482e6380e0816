package com.adobe.air;

/**
 * Receives a packager's progress.
 */
public interface Listener
{
	void progress(int done, int total);
}
