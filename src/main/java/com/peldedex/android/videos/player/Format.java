package com.peldedex.android.videos.player;

/**
 * Wraps an integer format id. Two instances are equal exactly when their ids match.
 */
public class Format {
	protected int mId;
	
	public Format(String pFormatString) {
		// Only the text before the first "/" is parsed, so "18/640x360" gives 18. A non-numeric or
		// empty first part throws NumberFormatException.
		mId = Integer.parseInt(pFormatString.split("/")[0]);
	}
	
	public Format(int pId) {
		mId = pId;
	}
	
	public int getId() {
		return mId;
	}
	
	/**
	 * Equality depends only on mId, so formats built from different strings with the same leading
	 * number are equal.
	 */
	public boolean equals(Object pObject) {
		if(!(pObject instanceof Format))
			return false;
		Format lFormat = (Format)pObject;
		return lFormat.mId == mId;
	}

	/** Equal formats hash alike, so they find each other in hash maps and sets. */
	public int hashCode() {
		return mId;
	}
}
