package com.teltario.commonui.syncprogress;

/**
 * Empty interface for listeners of sync progress tracking.
 */
public interface SyncProgressTracker$SyncProgressTrackerListener
{
}
