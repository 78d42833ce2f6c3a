/*
 * Names the generation phases; creators and injectors each report one of them through getRunWhen.
 */
package com.ibm.form.builder.service.generator;

/**
 * The phases of application generation at which artifact creators and injectors run.
 */
public enum GenerateWhen
{
    PerApplication, PerForm, PerPage, PerAppPage, PerService, PerType, PostApplication
}
