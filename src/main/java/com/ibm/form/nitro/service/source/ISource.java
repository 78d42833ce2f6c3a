package com.ibm.form.nitro.service.source;

/**
 * A document model that a source parser reads and writes.
 */
public interface ISource {

    /**
     * @return the factory that reads and writes this source
     */
    ISourceParserFactory<?> getParserFactory();
}
