package com.nordenia.stencil.lib.core.director;

/**
 * Base of the services managed by the {@link DirectorService}. Each module registers itself in the director
 * when it is created; the director prepares the modules in ascending priority order.
 */
public abstract class Module {

    private final int priority;

    protected Module(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Called by the director before the mobile library starts.
     */
    public abstract void prepare();

    /**
     * Called when the back end orders a remote wipe of the subscriber's data.
     */
    public abstract void executePoissonPill(String subscriberId);

    /**
     * Called when a subscriber logs in.
     */
    public abstract void notifyLogin(String subscriberId);
}
