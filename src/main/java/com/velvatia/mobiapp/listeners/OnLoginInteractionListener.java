package com.velvatia.mobiapp.listeners;

import com.velvatia.mobiapp.model.User;

/**
 * Login callbacks: start receives the entered password, and success delivers the user and session
 * id.
 */
public interface OnLoginInteractionListener {
	public void onLoginStart(String password);
	public void onLoginFail();
	public void onLoginSuccess(User loggedInUser, String sessionId);
}
