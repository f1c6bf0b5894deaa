package com.nordenia.stencil.lib.core.director;

import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;

/**
 * Registry of the stencil modules and lifecycle of the mobile library.
 */
public interface DirectorService {

    /**
     * Registers a module; it must be called before {@link #start(StartCallback)}.
     */
    void addModule(Module module);

    /**
     * Prepares every registered module and starts the mobile library.
     */
    void start(StartCallback callback);

    /**
     * Shuts the mobile library down.
     */
    void stop(StopCallback callback);

    /**
     * Asks the back end whether this application version must be updated.
     */
    void checkVersion(CheckVersionCallback callback);

    /**
     * Tells every registered module that the given subscriber has logged in.
     */
    void notifyLogin(String subscriberId);

    /**
     * Returns the last subscriber logged in, or null.
     */
    SubscriberInfoVO getLastSubscriberLoggedIn();
}
