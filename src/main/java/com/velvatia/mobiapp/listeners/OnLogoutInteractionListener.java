/*
 * Declares one callback that reports a logout interaction to its implementer.
 */
package com.velvatia.mobiapp.listeners;

public interface OnLogoutInteractionListener {
	void onLogoutInteraction();
}
