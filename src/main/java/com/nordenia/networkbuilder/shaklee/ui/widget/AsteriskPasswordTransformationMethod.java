package com.nordenia.networkbuilder.shaklee.ui.widget;

/**
 * The shaklee screens' name for the networkbuilder masking method.
 */
public class AsteriskPasswordTransformationMethod extends
		com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod {
}
