package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.SystemWideAnonymousService;

/**
 * Service for anonymous subscribers of every account; the app works with account subscribers only, so it offers nothing yet.
 */
public class SystemWideAnonymousServicesImpl implements SystemWideAnonymousService {
}
