/* Stand-in for Play services' SnapshotMetadataChange: the stand-in keeps no description or cover
 * image, so the empty change is the only one there is. */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange
{
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

	private SnapshotMetadataChange()
	{
	}
}
