package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AppSpecificNamedService;

/**
 * Service for named subscribers of one application; the app works with account subscribers only, so it offers nothing yet.
 */
public class AppSpecificNamedServiceImpl implements AppSpecificNamedService {
}
