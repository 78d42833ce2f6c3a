/*
 * One version step of a source document upgrade.
 */
package com.ibm.form.nitro.service.source;

/**
 * Upgrades a source document from one version to the next. The registration of the service
 * names the local name and the start and end versions. I and O are each either
 * javax.xml.stream.XMLStreamReader or org.w3c.dom.Document.
 *
 * @param <I> the input form of the document
 * @param <O> the output form of the document
 */
public interface ISourceUpgrade<I, O> {

    /**
     * O may differ from I, which lets a step switch between the stream form and the DOM form.
     */
    O performUpgrade(I pInput);
}
