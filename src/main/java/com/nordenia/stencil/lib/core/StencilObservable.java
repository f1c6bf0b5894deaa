package com.nordenia.stencil.lib.core;

import java.util.Observable;

/**
 * Observable whose changed flag the services set before notifying their observers.
 */
public class StencilObservable extends Observable {

    @Override
    public void setChanged() {
        super.setChanged();
    }
}
