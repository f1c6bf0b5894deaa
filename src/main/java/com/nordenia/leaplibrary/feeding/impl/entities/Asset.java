package com.nordenia.leaplibrary.feeding.impl.entities;

/**
 * A stored asset as the on-demand and unobserved lists give it.
 */
public class Asset extends AssetInfo {
}
