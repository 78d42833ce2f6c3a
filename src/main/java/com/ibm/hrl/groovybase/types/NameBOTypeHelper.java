/*
 * Hyperlink export helper for name attributes; its postProcessInnerMap hook does nothing, so the
 * inner map stays as read.
 */
package com.ibm.hrl.groovybase.types;

import java.util.Map;

public class NameBOTypeHelper extends ComplexHyperlinkBOTypeHelper {

	NameBOTypeHelper(String pAttributeName, boolean pIsMandatory) {
		super(pAttributeName, pIsMandatory);
	}

	@Override
	protected void postProcessInnerMap(Map<String, Object> pInnerMap) {
		// names need no post-processing
	}

}
