/*
 * Looks up a formula's code by id so that forms can run it.
 */
package com.ibm.form.nitro.service.services;

/**
 * The formulas that forms can compute: each is the body of a JavaScript function(inputMap, meta).
 */
public interface IFormulaService
{
    String getCode(String pFormulaId);
}
