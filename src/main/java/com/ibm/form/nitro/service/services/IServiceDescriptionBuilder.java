/*
 * Turns the text of pReader into one service description.
 */
package com.ibm.form.nitro.service.services;

import java.io.Reader;

/**
 * Reads one service description document.
 */
public interface IServiceDescriptionBuilder
{
    IServiceDescription parse(Reader pReader) throws ServiceException;
}
