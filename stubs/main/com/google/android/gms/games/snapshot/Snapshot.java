/* Stand-in for Play services' Snapshot: one opened saved game, remembering the store version it
 * was opened at so that a commit over a newer save becomes a conflict, and the conflict it was
 * opened as a side of, if any. */
package com.google.android.gms.games.snapshot;

public class Snapshot
{
	final String mName;
	final int mVersion;
	String mConflictId = null;
	private final SnapshotContents mContents;
	private final SnapshotMetadata mMetadata;

	Snapshot(String name, byte[] data, long lastModifiedTimestamp, int version)
	{
		mName = name;
		mVersion = version;
		mContents = new SnapshotContents(data);
		mMetadata = new SnapshotMetadata(lastModifiedTimestamp);
	}

	public SnapshotContents getSnapshotContents()
	{
		return mContents;
	}

	public SnapshotMetadata getMetadata()
	{
		return mMetadata;
	}
}
