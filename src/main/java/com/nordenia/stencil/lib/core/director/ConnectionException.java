package com.nordenia.stencil.lib.core.director;

/**
 * Thrown when the mobile library reports that there is no connection (LeapMobileLibrary error 318).
 */
public class ConnectionException extends StencilException {

    private static final long serialVersionUID = 2254189873553473160L;
}
