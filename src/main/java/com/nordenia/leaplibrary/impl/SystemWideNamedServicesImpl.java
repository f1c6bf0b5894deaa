package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.SystemWideNamedService;

/**
 * Service for named subscribers of every account; the app works with account subscribers only, so it offers nothing yet.
 */
public class SystemWideNamedServicesImpl implements SystemWideNamedService {
}
