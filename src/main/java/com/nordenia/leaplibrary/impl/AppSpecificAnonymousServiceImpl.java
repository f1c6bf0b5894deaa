package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AppSpecificAnonymousService;

/**
 * Service for anonymous subscribers of one application; the app works with account subscribers only, so it offers nothing yet.
 */
public class AppSpecificAnonymousServiceImpl implements AppSpecificAnonymousService {
}
