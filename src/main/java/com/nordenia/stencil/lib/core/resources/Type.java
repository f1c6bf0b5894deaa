package com.nordenia.stencil.lib.core.resources;

/**
 * Kind of resource: documents, videos, or both together.
 */
public enum Type {
    DOCUMENT, VIDEO, DOCUMENT_AND_VIDEO
}
