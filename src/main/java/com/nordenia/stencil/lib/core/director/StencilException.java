package com.nordenia.stencil.lib.core.director;

import com.nordenia.leaplibrary.commons.error.LeapException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The <code>StencilException</code> is a base class for any exceptional or erroneous condition in a Stencil.
 *
 */
public class StencilException extends Exception {
    /**
     * Constant serial version UID for this entity.
     */
    private static final long serialVersionUID = -981047007461088944L;

    /**
     * Constructs a new instance of this class with null as its detail message.
     */
    public StencilException() {
    }

    /**
     * Constructs a new instance of this class with the specified detail message and cause.
     *
     * @param message
     *            the detail message.
     * @param cause
     *            the cause.
     */
    public StencilException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new instance of this class with the specified detail message.
     *
     * @param message
     *            the detail message.
     */
    public StencilException(String message) {
        super(message);
    }

    /**
     * Constructs a new instance of this class with the specified cause.
     *
     * @param cause
     *            the detail cause.
     */
    public StencilException(Throwable cause) {
        super(cause);
    }

    /**
     * Tranlation method that will throw a new <code>StencilException</code> if exists a mapping for the provided
     * <code>LeapException</code>. Otherwise nothing will happen. The only mapping is a <code>LeapException</code>
     * of domain "LeapMobileLibrary" with code 318, which becomes a {@link ConnectionException}.
     *
     * @param leapException
     *            the required <code>LeapException</code> to translate.
     * @throws StencilException
     *             when exists a mapping between an <code>LeapException</code> and an <code>StencilException</code>.
     */
    public static void translate(LeapException leapException) throws StencilException {
        // Returns normally when no mapping exists, so callers must keep handling the original
        // exception themselves.
        StencilException stencilException = internalTranslate(leapException);
        if (stencilException != null) {
            throw stencilException;
        }
    }

    /**
     * Translates the <code>LeapException</code>; when no mapping exists, wraps it in a new instance of the given
     * default exception class (or returns null if that class can't be instantiated with a cause).
     */
    public static StencilException translate(LeapException leapException,
            Class<? extends StencilException> defaultException) {
        // A mapped exception takes precedence over the default class.
        StencilException stencilException = internalTranslate(leapException);
        if (stencilException == null) {
            try {
                // The default class needs a public constructor taking a single Throwable, because
                // getConstructor sees only public constructors. Any reflection failure is
                // swallowed, and the method then returns null.
                Constructor<? extends StencilException> constructor = defaultException.getConstructor(Throwable.class);
                stencilException = constructor.newInstance(leapException);
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | InstantiationException
                    | IllegalAccessException | InvocationTargetException e) {

            }
        }
        return stencilException;
    }

    /**
     * Returns null when there is no mapping. Only domain "LeapMobileLibrary" with code 318 maps,
     * to a new ConnectionException with no message or cause. leapException must not be null.
     */
    private static StencilException internalTranslate(LeapException leapException) {
        StencilException stencilException = null;
        String domain = leapException.getDomain();
        int code = leapException.getCode();
        if ("LeapMobileLibrary".equals(domain)) {
            if (318 == code) {
                stencilException = new ConnectionException();
            }
        }
        return stencilException;
    }

}
