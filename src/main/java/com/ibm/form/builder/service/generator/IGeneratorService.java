package com.ibm.form.builder.service.generator;

/**
 * The generator as seen by the artifact creators and injectors it runs.
 */
public interface IGeneratorService
{
}
