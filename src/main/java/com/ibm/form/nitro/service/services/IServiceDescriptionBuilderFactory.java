/*
 * Supplies builders, so that each parse gets a builder of its own.
 */
package com.ibm.form.nitro.service.services;

/**
 * Makes a new reader of service description documents for each document.
 */
public interface IServiceDescriptionBuilderFactory
{
    IServiceDescriptionBuilder newDescriptionBuilder();
}
