package com.nordenia.leaplibrary.virtualtables;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.virtualtables.api.VirtualTablesService;

/**
 * The virtual tables module: table feeds. Registered with the library, it stands for the one
 * feeding module.
 */
public interface VirtualTablesModuleManager extends Module {

	VirtualTablesService getVirtualTablesService();
}
