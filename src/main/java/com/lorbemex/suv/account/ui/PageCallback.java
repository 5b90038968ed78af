/*
 * Defines the page events that account views forward to their host.
 */
package com.lorbemex.suv.account.ui;

public interface PageCallback {
	void login(String user);

	void register();

	int onRegisterFinished();

	void onLogOffCancelled();

	void onChangeUser();

	void onLogOffFinished();

	void onLoginFinished();
}
