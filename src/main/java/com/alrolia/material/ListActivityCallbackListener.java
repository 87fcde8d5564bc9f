/*
 * Declares callbacks for handing over a new search term or an activity result.
 */
package com.alrolia.material;

import android.content.Intent;

public interface ListActivityCallbackListener {
	public void newSearchIncoming(String searchTerm);

	public void addNewFile(int requestCode, int resultCode, Intent data);
}
