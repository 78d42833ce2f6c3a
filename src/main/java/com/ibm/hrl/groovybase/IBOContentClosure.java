package com.ibm.hrl.groovybase;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Simple callback for adding node into BO document and then associate props to
 * it. It provides a way to associate a node, in a
 * table ('this' in the context of bounded closure) and then use properties as
 * nodes.
 * 
 * Bounded closure must implement this interface
 */
public interface IBOContentClosure {
	

	// this method is going to be invoked in the context
	// of recent element have been built.
	void topElement(Element pRecentBuild, Map<String,Object> pClosureCtx);

	// this method is going to be invoked before some element is going to build.
	// pDocument and pElem2Update are going to be used for internal building of
	// document
	void generateXml(Document pDocument, Element pElem2Update, Map<String,Object> pClosureCtx);
	

}
