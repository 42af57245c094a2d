/* Stand-in for Play services' SnapshotContents: the bytes of an opened saved game, read and
 * replaced in memory; they reach the store only when the snapshot is committed. */
package com.google.android.gms.games.snapshot;

public class SnapshotContents
{
	byte[] mData;

	SnapshotContents(byte[] data)
	{
		mData = data.clone();
	}

	public boolean writeBytes(byte[] content)
	{
		if (content == null) return false;
		mData = content.clone();
		return true;
	}

	public byte[] readFully()
	{
		return mData.clone();
	}
}
