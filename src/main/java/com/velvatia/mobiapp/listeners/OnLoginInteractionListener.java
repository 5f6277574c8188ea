package com.velvatia.mobiapp.listeners;

import com.velvatia.mobiapp.model.User;

/**
 * Login callbacks: start receives the progress message (null for the default one), and success
 * delivers the user and the path to load first (null for the main view).
 */
public interface OnLoginInteractionListener {
	public void onLoginStart(String message);
	public void onLoginFail();
	public void onLoginSuccess(User loggedInUser, String pathToLoad);
}
