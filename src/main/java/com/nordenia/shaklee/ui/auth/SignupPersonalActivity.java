package com.nordenia.shaklee.ui.auth;

/**
 * Sign up step of this app, opened by its login screen: the stencil personal data step (first
 * name, last name and e-mail), which goes on to the PIN step.
 */
public class SignupPersonalActivity extends com.nordenia.stencil.lib.ui.authenticator.SignupPersonalActivity {
}
