// Stand-in for the AMap SDK's marker image: it keeps the drawable id or the bitmap it was made from.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

	private final int resourceId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	/** The drawable id it was made from, 0 when made from a bitmap. */
	public int getResourceId() {
		return resourceId;
	}

	/** The bitmap it was made from, null when made from a drawable id. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
