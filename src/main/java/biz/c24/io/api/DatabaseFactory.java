package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.SourcedEnumeration;
import biz.c24.io.api.data.ValidationRule;
import biz.c24.io.api.data.XPathStatement;

/**
 * Both methods report failure with a FactoryException. The classLoader passed to
 * createDataSourcedEnumeration loads the internal classes the enumeration needs.
 */
public interface DatabaseFactory {

    /**
     * <P>Creates a SourcedEnumeration from the data held in the enumeration object, together with
     * some meta-data. This SourcedEnumeration can then be used to create validation rules
     * that use the database containing the data.
     * </P>
     *
     * @param sqlQueryTemplate The object describing the data source
     * @param id               The identifier of the enumeration
     * @param xpath            - An xpath that will locate the sqlQueryTemplate field
     * @param multiValue       - If true then the value field will be implemented as multivalue field.
     * @param classLoader      - A classloader to use to load any internal classes
     * @return A SourcedEnumeration that can be used in different ways, one of which is to create database
     * lookup validation rules.
     */
    SourcedEnumeration createDataSourcedEnumeration(ComplexDataObject sqlQueryTemplate, String id, final XPathStatement xpath, final boolean multiValue, ClassLoader classLoader)
            throws FactoryException;

    /**
     * Create a validation rule that gets data from the database, using an sqlQueryTemplate.
     *
     * @param sqlQueryTemplate - An object that we use as a query template.
     * @param designURL        - Design time URI to the path that this template should be used on.
     * @return A ValidationRule that looks up data in the database.
     */
    ValidationRule createDatabaseLookupValidationRules(ComplexDataObject sqlQueryTemplate, String designURL) throws FactoryException;
}
