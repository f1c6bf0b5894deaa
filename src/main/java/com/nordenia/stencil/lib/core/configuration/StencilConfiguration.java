package com.nordenia.stencil.lib.core.configuration;

/**
 * Key/value configuration of the application (for example "accountcode").
 */
public interface StencilConfiguration {

    String get(String key);
}
