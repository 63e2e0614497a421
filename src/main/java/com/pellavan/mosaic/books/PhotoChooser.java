/*
 * Contract for a view whose set of selected photo URIs can be replaced from outside.
 */
package com.pellavan.mosaic.books;

import android.net.Uri;

import java.util.Set;

public interface PhotoChooser {
	
	public void setSelection(Set<Uri> selection);

}
