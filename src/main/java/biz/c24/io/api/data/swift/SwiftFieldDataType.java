/*
 * Defines a SWIFT field type that adds qualifier-based value rules and line-format checks on top
 * of the base complex-type validation. Qualified restrictions are registered through the add
 * methods, and validateProperties then walks each one. For each restriction it finds the listed
 * option elements present in the object, matches the option's qualifier ("****" acting as a
 * wildcard) and its data source scheme, and looks up the subfield's formatted value in the
 * restriction's sorted list. Regex checks on the object's string form then run, chosen by the
 * generic flag and the tag. Two static helpers derive narrowed enumerations from the same data for
 * a given field object.
 */
package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.MappedEnumeration;
import biz.c24.io.api.data.PadJustificationEnum;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwiftFieldDataType extends ComplexDataType
{
  public static final String IO_SWIFT_SUPRESSWARNINGS = "io.swift.supresswarnings";

  /**
   * Raw list holding QualifiedRestrictionMap entries, which are read by index; only
   * containsQualifierRestrictionMapFor consults them here.
   */
  private final List qualifiedRestrictionMaps;

  /**
   * String-based restrictions read by validateProperties, getSpecificRestrictions and
   * containsQualifierRestrictionFor, always in insertion order.
   */
  private final List<QualifiedRestriction> qualifiedRestrictions = new ArrayList<QualifiedRestriction>();

  /**
   * Element name, looked up inside each option object, whose value is compared with a
   * restriction's qualifier.
   */
  private String qualifierFieldName;

  /**
   * Element name, inside each option object, of the data source scheme value that restrictions may
   * require or forbid.
   */
  private String dataSourceSchemeFieldName;

  /**
   * Also selects the line checks in validateProperties: "77" runs only the blank-line check and
   * "15" skips the first-line check. It is appended to "K" to form the error code for qualifier
   * mismatches.
   */
  private String tag;

  /**
   * When true, validateProperties runs only the hyphen and colon start-of-line checks, whatever
   * the tag.
   */
  private boolean generic;

  public SwiftFieldDataType()
  {
    qualifiedRestrictionMaps = new ArrayList();
  }

  /**
   * @return the name of the data source scheme field.
   */
  public String getDataSourceSchemeFieldName()
  {
    return dataSourceSchemeFieldName;
  }

  /**
   * @param dataSourceSchemeFieldName the name of the data source scheme field.
   */
  public void setDataSourceSchemeFieldName(String dataSourceSchemeFieldName)
  {
    this.dataSourceSchemeFieldName = dataSourceSchemeFieldName;
  }

  /**
   * @return the name of the qualifier field.
   */
  public String getQualifierFieldName()
  {
    return qualifierFieldName;
  }

  /**
   * @param qualifierFieldName the name of the qualifier field.
   */
  public void setQualifierFieldName(String qualifierFieldName)
  {
    this.qualifierFieldName = qualifierFieldName;
  }

  /**
   * @return the SWIFT tag name (without colons).
   */
  public String getTag()
  {
    return tag;
  }

  /**
   * @param tag the SWIFT tag name (without colons).
   */
  public void setTag(String tag)
  {
    this.tag = tag;
  }

  /**
   * Sets whether this field type represents a generic swift field.
   * @param generic
   */
  public void setGeneric(boolean generic)
  {
    this.generic = generic;
  }

  /**
   * Returns whether this field type represents a generic swift field.
   * @return true if this field represents a generic swift field.
   */
  public boolean isGeneric()
  {
    return this.generic;
  }

  /**
   * Stored apart from the string-based restrictions, so entries added here never take part in
   * validateProperties.
   */
  public void addQualifiedRestrictionMap(String qualifier, DataComponent[] options, boolean dssPresent, int[] dssRestrictionMap, String subfieldName, int[] restrictionMap)
  {
    this.qualifiedRestrictionMaps.add(new QualifiedRestrictionMap(qualifier, options, dssPresent, dssRestrictionMap, subfieldName, restrictionMap));
  }

  /**
   * The constructor sorts dssRestrictionArray and restrictionArray in place, so the caller's
   * arrays come back reordered.
   */
  public void addQualifiedRestrictions(String qualifier, DataComponent[] options, boolean dssPresent, String[] dssRestrictionArray, String subfieldName, String[] restrictionArray)
  {
    this.qualifiedRestrictions.add(new QualifiedRestriction(qualifier, options, dssPresent, dssRestrictionArray, subfieldName, restrictionArray));
  }

  /**
   * Each rangeArray entry has the form "min|max|padded" and is expanded into every integer from
   * min to max, which joins restrictionArray as an allowed value.
   */
  public void addQualifiedRestrictions(String qualifier, DataComponent[] options, boolean dssPresent, String[] dssRestrictionArray, String subfieldName, String[] restrictionArray, String[] rangeArray)
  {
    this.qualifiedRestrictions.add(new QualifiedRestriction(qualifier, options, dssPresent, dssRestrictionArray, subfieldName, restrictionArray, rangeArray));
  }

  /**
   * Removal shifts every later entry down by one index.
   */
  public void removeQualifiedRestrictionMap(int index)
  {
    qualifiedRestrictionMaps.remove(index);
  }

  public void removeQualifiedRestriction(int index)
  {
    qualifiedRestrictions.remove(index);
  }

  public int getQualifiedRestrictionMapCount()
  {
    return qualifiedRestrictionMaps.size();
  }

  public int getQualifiedRestrictionsCount()
  {
    return qualifiedRestrictions.size();
  }

  public QualifiedRestrictionMap getQualifiedRestrictionMap(int index)
  {
    return (QualifiedRestrictionMap)qualifiedRestrictionMaps.get(index);
  }

  public QualifiedRestriction getQualifiedRestriction(int index)
  {
    return qualifiedRestrictions.get(index);
  }


  /**
   * Narrows the subfield's enumeration to the qualifiers declared by the first
   * SwiftQualifierValidator on the parent type whose element name equals this field's name. It
   * returns null when there is no enumeration and the full enumeration when no such validator
   * exists. Any exception, including the non-SWIFT IllegalArgumentException below, is caught and
   * yields the unnarrowed enumeration.
   */
  public static Enumeration getAllowedQualifiers(ComplexDataObject swiftField, SimpleDataType simpleDataType)
  {
    try
    {
      if (!(swiftField.getType() instanceof SwiftFieldDataType))
      {
        throw new IllegalArgumentException("Supplied field's type is not SWIFT");
      }

      SwiftQualifierValidator validator = null;

      // The field must have a parent; a null parent raises an exception that the catch below turns
      // into the plain enumeration.
      for (int i = 0; i < swiftField.getParent().getType().getValidatorCount(); i++)
      {
        if (swiftField.getParent().getType().getValidator(i) instanceof SwiftQualifierValidator
            && ((SwiftQualifierValidator) swiftField.getParent().getType().getValidator(i)).getElementName().equals(swiftField.getName()))
        {
          validator = (SwiftQualifierValidator) swiftField.getParent().getType().getValidator(i);
          break;
        }
      }

      Enumeration enumeration = simpleDataType.getEnumeration();
      if (enumeration == null)
      {
        return null;
      }
      if (validator == null)
      {
        return enumeration;
      }

      int qualifierRestrictionCount = validator.getQualifierCount();

      int[] newMapping = new int[qualifierRestrictionCount];

      // Each slot receives the index of the last enumeration entry equal to that qualifier. A
      // qualifier with no equal entry keeps the default 0; for example, entries [A,B,C] and
      // qualifiers [C,X] give the mapping [2,0].
      for (int i = 0; i < qualifierRestrictionCount; i++)
      {
        String qualifier = validator.getQualifier(i);

        for (int k = 0; k < enumeration.getCount(); k++)
        {
          if (enumeration.getValue(k).toString().equals(qualifier))
          {
            newMapping[i] = k;
          }
        }
      }

      return new MappedEnumeration(enumeration, newMapping);
    }
    catch(Exception e)
    {
      return simpleDataType.getEnumeration();
    }
  }

  /**
   * Returns the allowed values of the first restriction, in insertion order, that matches an
   * option present on the field. A match needs the option's name among the restriction's options,
   * a matching qualifier and a matching scheme rule. Unlike getAllowedQualifiers, a non-SWIFT
   * field throws here. It returns null when the subfield type has no enumeration and falls back to
   * that enumeration when nothing matches.
   */
  public static Enumeration getSpecificRestrictions(ComplexDataObject swiftField, SimpleDataType subfieldType)
  {
    if (!(swiftField.getType() instanceof SwiftFieldDataType))
    {
      throw new IllegalArgumentException("Supplied field's type is not SWIFT");
    }

    SwiftFieldDataType t = (SwiftFieldDataType)swiftField.getType();

    if (subfieldType.getEnumeration() == null)
    {
      return null;
    }

    int elementDeclCount = swiftField.getElementDeclCount();
    for (int i = 0; i < elementDeclCount; i++)
    {
      Element optionElement = swiftField.getElementDecl(i);

      // Only options that actually occur on the field are considered; declared but absent options
      // are skipped.
      if (swiftField.getElementCount(optionElement.getName()) > 0)
      {
        Object obj = swiftField.getElement(optionElement.getName());

        if (obj instanceof ComplexDataObject)
        {
          ComplexDataObject swiftOption = (ComplexDataObject)obj;

          Element qualifierElement = swiftOption.containsElementDecl(t.getQualifierFieldName()) ?
              swiftOption.getElementDecl(t.getQualifierFieldName()) :
              null;

          Object qualifierObj = (qualifierElement != null) && (swiftOption.getElementCount(t.getQualifierFieldName()) > 0) ?
              swiftOption.getElement(t.getQualifierFieldName()) :
              null;

          Element dssElement = swiftOption.containsElementDecl(t.getDataSourceSchemeFieldName()) ?
              swiftOption.getElementDecl(t.getDataSourceSchemeFieldName()) :
              null;

          Object dssObj = (dssElement != null) && (swiftOption.getElementCount(t.getDataSourceSchemeFieldName()) > 0) ?
              swiftOption.getElement(t.getDataSourceSchemeFieldName()) :
              null;

          // The option is skipped when its qualifier is missing or not a String, or when a scheme
          // value is present but is not a String.
          if (!(qualifierObj instanceof String) || !((dssObj instanceof String) || (dssObj == null)) )
          {
            continue;
          }

          String qualifier = (String)qualifierObj;
          String dss = (String)dssObj;

          int qualifiedRestrictionMapCount = t.getQualifiedRestrictionsCount();
          for (int j = 0; j < qualifiedRestrictionMapCount; j++)
          {
            QualifiedRestriction qr = t.getQualifiedRestriction(j);

            // "****" matches any qualifier
            boolean match = qr.getQualifier().equals("****") ?
                true :
                qr.getQualifier().equals(qualifier);

            if (!match) continue;

            match = false;

            DataComponent[] dataComponents = qr.getOptions();
            for (int k = 0; k < dataComponents.length; k++)
            {
              if (dataComponents[k].getName().equals(optionElement.getName())) match = true;
            }

            if (!match) continue;


            match = false;
            // An absent scheme value matches only restrictions that do not require one. A present
            // value matches only when the restriction requires one, has a list, the scheme
            // element's type has an enumeration and the value is in that list, so a
            // scheme-requiring restriction with no list never matches here.
            if (dss == null)
            {
              match = !qr.isDSSPresent();
            }
            else
            {
              String[] dssRestrictions = qr.getDSSRestrictions();

              if (qr.isDSSPresent() && (dssRestrictions != null) && (dssElement.getType().getEnumeration() != null))
              {
                // Binary search is valid because the QualifiedRestriction constructors sort the
                // scheme list.
                match = Arrays.binarySearch(dssRestrictions, dss) >= 0;
              }
            }

            if (!match) continue;

            // Entries follow the order of the restriction values, which the constructors have
            // sorted.
            DefaultEnumeration enumeration = new DefaultEnumeration();

            for (String restriction : qr.getRestrictions())
            {
              enumeration.addEntry(restriction, restriction,null);}
            return enumeration;
          }
        }
      }
    }

    // Reached when no option/restriction pair matched, so the caller sees the subfield's own
    // enumeration.
    return subfieldType.getEnumeration();
  }



  /**
   * Returns true when a restriction names this subfield and lists the subfield's parent's name
   * among its options. The subfield must therefore have a non-null parent.
   */
  boolean containsQualifierRestrictionFor(ComplexDataObject subfield)
  {
    int qualifiedRestrictionsCount = getQualifiedRestrictionsCount();

    for (int i = 0; i < qualifiedRestrictionsCount; i++)
    {
      QualifiedRestriction qr = getQualifiedRestriction(i);

      // Check subfield
      if (qr.getSubfieldName().equals(subfield.getName()))
      {
        // Check options
        DataComponent[] options = qr.getOptions();
        for (int j = 0; j < options.length; j++)
        {
          if (options[j].getName().equals(subfield.getParent().getName()))
          {
            // Found a match
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Same test as containsQualifierRestrictionFor, applied to the integer-map entries instead of
   * the string restrictions.
   */
  boolean containsQualifierRestrictionMapFor(ComplexDataObject subfield)
  {
    int qualifiedRestrictionMapCount = getQualifiedRestrictionMapCount();

    for (int i = 0; i < qualifiedRestrictionMapCount; i++)
    {
      QualifiedRestrictionMap qrm = getQualifiedRestrictionMap(i);

      // Check subfield
      if (qrm.getSubfieldName().equals(subfield.getName()))
      {
        // Check options
        DataComponent[] options = qrm.getOptions();
        for (int j = 0; j < options.length; j++)
        {
          if (options[j].getName().equals(subfield.getParent().getName()))
          {
            // Found a match
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Validates the field against its qualified restrictions and line formatting rules, firing a validation event for each failure.
   * @param object The object to be validated.
   * @param comp The data component describing the object.
   * @param context The context object that the object belongs to.
   * @param manager The ValidationManager to be used to get/set the ValidationConstraints and to fire ValidationEvents.
   * @return A boolean indicating if the field is valid.
   */
  @Override
  public boolean validateProperties(Object object, DataComponent comp,
      ComplexDataObject context, ValidationManager manager)
  throws ValidationException
  {
    // The base result is kept; the checks below can only turn it false, never back to true.
    boolean valid = super.validateProperties(object, comp, context, manager);
    // The object must be a ComplexDataObject, or this cast throws ClassCastException.
    ComplexDataObject complexObject = (ComplexDataObject) object;
    // Qualified-restriction checks depend on this constraint, but the line-format checks further
    // down always run.
    if(manager.getConstraints().validateRules)
    {
      int qualifiedRestrictionCount = getQualifiedRestrictionsCount();
      for (int i = 0; i < qualifiedRestrictionCount; i++)
      {
        // Tracks qualifier values already checked for this one restriction. If two of its options
        // carry the same qualifier, only the one listed first in the restriction's options is
        // checked.
        Set qualifiersTested = new HashSet();
        QualifiedRestriction qr = getQualifiedRestriction(i);

        DataComponent[] options = qr.getOptions();
        for (int j = 0; j < options.length; j++)
        {
          String optionName = options[j].getName();
          if (complexObject.getElementCount(optionName) < 1) continue;
          ComplexDataObject optionObject = (ComplexDataObject)complexObject.getElement(optionName);
          if (optionObject == null) continue;
          // A qualifier value that is not a String makes this cast throw.
          String qualifier = (String)optionObject.getElement(getQualifierFieldName());
          if (qualifier == null) continue;

          boolean match = qr.getQualifier().equals("****") ?
              true :
              qr.getQualifier().equals(qualifier);

          if (match && !qualifiersTested.contains(qualifier))
          {
            qualifiersTested.add(qualifier);

            // A scheme-requiring restriction needs a non-empty scheme value; without one, the
            // restriction is silently skipped for this option. With a list, the formatted scheme
            // value must be in it, and a null list accepts any non-empty value.
            if (qr.isDSSPresent())
            {
              match = optionObject.containsElementDecl(getDataSourceSchemeFieldName()) &&
              (optionObject.getElementCount(getDataSourceSchemeFieldName()) > 0) &&
              (optionObject.getElement(getDataSourceSchemeFieldName()).toString() != null) &&
              (optionObject.getElement(getDataSourceSchemeFieldName()).toString().length() != 0);

              if (match)
              {
                if (qr.getDSSRestrictions() != null)
                {
                  match = Arrays.binarySearch(qr.getDSSRestrictions(),
                      Utils.formatObjectContent(optionObject.getElementDecl(getDataSourceSchemeFieldName()), optionObject.getElement(getDataSourceSchemeFieldName()),false)) >= 0;
                }
              }
              else
              {
                // The qualifier was already recorded above, so a later option with the same
                // qualifier is not tested against this restriction either.
                continue;
              }
            }
            else
            {
              // A restriction without a scheme requirement applies only when the scheme element is
              // undeclared, absent or empty.
              match = !optionObject.containsElementDecl(getDataSourceSchemeFieldName()) ||
              (optionObject.getElementCount(getDataSourceSchemeFieldName()) < 1) ||
              (optionObject.getElement(getDataSourceSchemeFieldName()).toString() == null) ||
              (optionObject.getElement(getDataSourceSchemeFieldName()).toString().length() == 0);
            }

            if (match)
            {
              // The subfield is found first by an element whose type name equals the restriction's
              // subfield name, and only then by an element with that name.
              Element subfield = null;
              int elementDeclCount = optionObject.getElementDeclCount();
              for (int k = 0; (k < elementDeclCount) && (subfield == null); k++)
              {
                if (optionObject.getElementDecl(k).getType().getName().equals(qr.getSubfieldName()))
                {
                  subfield = optionObject.getElementDecl(k);
                }
              }

              if ((subfield == null) && optionObject.containsElementDecl(qr.getSubfieldName()))
              {
                subfield = optionObject.getElementDecl(qr.getSubfieldName());
              }

              if (subfield != null)
              {
                String value = Utils.formatObjectContent(subfield, optionObject.getElement(subfield.getName()), false);
                // A failure needs the value to be missing from the sorted restrictions and the
                // subfield to be present or mandatory, so an absent optional subfield passes. The
                // lookup result goes through the statistics rule counter, and its return value
                // decides the failure.
                if  (( optionObject.getChildCount(subfield) != 0 || !subfield.isOptional()) && !manager.getStatistics().getRules().increment(Arrays.binarySearch(qr.getRestrictions(), value) >= 0))
                {
                  valid = false;
                  // While parsing, the method stops at the first mismatch without firing an event,
                  // which also skips the line-format checks below.
                  if(isDuringParsing())
                  {
                    //we don't need to return a message here.
                    return valid;
                  }
                  EventMessage eventMessage = new EventMessage();
                  eventMessage.with("The value does not match an element in its SWIFT qualified restriction map. When qualifier is ")
                  .with(qr.getQualifier())
                  .with(" , the allowed values of field '")
                  .with(subfield.getName())
                  .with("' are: ")
                  .with(Arrays.toString(qr.getRestrictions()));

                  // The code is "K" plus the tag of comp's type, so comp's type must itself be a
                  // SwiftFieldDataType or the cast throws.
                  manager.fireValidationEvent(new ValidationEvent(object,
                      comp,
                      context,
                      ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, eventMessage, "K"+((SwiftFieldDataType)comp.getType()).getTag()));
                }
              }
            }
          }
        }
      }
    }

    String tagType = getTag();
    // The three branches are exclusive: generic runs the hyphen and colon checks, tag "77" runs
    // the blank-line check, and any other tag runs all checks. The first-line check is skipped
    // when the tag is "15" or null.
    if (isGeneric())
    {
      if (!validateNewLineHyphen(object, manager, comp, context))
      {
        valid = false;
      }
      if (!validateNewLineColon(object, manager, comp, context))
      {
        valid = false;
      }
    }
    else if (tagType != null && tagType.equals("77"))
    {
      if (!validateBlankLine(object, manager, comp, context))
      {
        valid = false;
      }
    }
    else
    {
      if (!validateNewLineColon(object, manager, comp, context))
      {
        valid = false;
      }

      if (!validateNewLineHyphen(object, manager, comp, context))
      {
        valid = false;
      }

      if (!validateBlankLine(object, manager, comp, context))
      {
        valid = false;
      }

      if(tagType != null && !tagType.equals("15") && !validateFirstLineBlank(object, manager, comp, context))
      {
        valid = false;
      }
    }

    return valid;
  }

  /**
   * Only CRLF line breaks are recognised, so a '-' after a bare LF does not trigger this check.
   */
  private static final Pattern newLineHyphen = Pattern.compile("\r\n-");
  private boolean validateNewLineHyphen(Object object,
      ValidationManager manager, DataComponent comp,
      ComplexDataObject context) throws ValidationException
  {
    // Works on object.toString(), so the check relies on that string keeping the field's line
    // breaks.
    Matcher matcher = newLineHyphen.matcher(object.toString());
    if (matcher.find())
    {
      manager.fireValidationEvent(new ValidationEvent(object,
          comp,
          context,
          ValidationResultEnum.FAILED_RULE_ERROR, "Invalid Character: Start of line character can not be '-'."));
      return false;
    }

    return true;
  }

  private static final Pattern newLineColon = Pattern.compile("\r\n:");
  private boolean validateNewLineColon(Object object,
      ValidationManager manager, DataComponent comp,
      ComplexDataObject context) throws ValidationException
  {
    Matcher matcher = newLineColon.matcher(object.toString());
    if (matcher.find())
    {
      manager.fireValidationEvent(new ValidationEvent(object,
          comp,
          context,
          ValidationResultEnum.FAILED_RULE_ERROR, "Invalid Character: Start of line character can not be ':'."));
      return false;
    }

    return true;
  }

  /**
   * \s also matches CR and LF, so a run of several blank lines is caught too. For example, "A\r\n
   * \r\nB" fails this check.
   */
  private static final Pattern newLineSpaceNewLine = Pattern.compile("\r\n\\s*\r\n");
  private boolean validateBlankLine(Object object,
      ValidationManager manager, DataComponent comp,
      ComplexDataObject context) throws ValidationException
  {
    Matcher matcher = newLineSpaceNewLine.matcher(object.toString());
    if (matcher.find())
    {
      manager.fireValidationEvent(new ValidationEvent(object,
          comp,
          context,
          ValidationResultEnum.FAILED_RULE_ERROR, "Free text blocks can not contain blank lines", "T17"));
      return false;
    }

    return true;
  }

  /**
   * Matches a tag such as ":70:" or ":20C:" followed by the rest of its line. Because '.' excludes
   * line terminators and +? needs at least one character, a tag followed directly by CRLF does not
   * match at that position.
   */
  private static final Pattern firstLineBlank = Pattern.compile(":\\d{2}[A-Z]?:(.+?)\r\n");
  private boolean validateFirstLineBlank(Object object,
      ValidationManager manager, DataComponent comp,
      ComplexDataObject context) throws ValidationException
  {
    Matcher matcher = firstLineBlank.matcher(object.toString());
    // Only the first match is examined; a line holding just spaces, such as ":70:   \r\n", fails
    // because its trimmed group is empty.
    if (matcher.find() && (matcher.group(1).trim().length() == 0))
    {
      manager.fireValidationEvent(new ValidationEvent(object,
          comp,
          context,
          ValidationResultEnum.FAILED_RULE_ERROR, "Free text blocks can not contain blank lines", "T17"));
      return false;
    }

    return true;
  }

  /**
   * Index-based counterpart of QualifiedRestriction. As a non-static inner class, each instance
   * holds a reference to its enclosing SwiftFieldDataType.
   */
  public class QualifiedRestrictionMap implements Serializable
  {
    // Declare attributes
    private final String qualifier;
    private final DataComponent[] options;
    private final boolean dssPresent;
    /**
     * Both int arrays are stored exactly as supplied, without sorting.
     */
    private final int[] dssRestrictionMap;
    private final String subfieldName;
    final int[] restrictionMap;

    public QualifiedRestrictionMap(String qualifier, DataComponent[] options, boolean dssPresent, int[] dssRestrictionMap, String subfieldName, int[] restrictionMap)
    {
      this.qualifier = qualifier;
      this.options = options;
      this.dssPresent = dssPresent;
      this.dssRestrictionMap = dssRestrictionMap;
      this.subfieldName = subfieldName;
      this.restrictionMap = restrictionMap;
    }

    public String getQualifier()
    {
      return qualifier;
    }

    public DataComponent[] getOptions()
    {
      return options;
    }

    public boolean isDSSPresent()
    {
      return dssPresent;
    }

    public int[] getDSSRestrictionMap()
    {
      return dssRestrictionMap;
    }

    public String getSubfieldName()
    {
      return subfieldName;
    }

    public int[] getRestrictionMap()
    {
      return restrictionMap;
    }

    /**
     * Produces "qualifier (option,option) - subfield", where each option is rendered by its own
     * toString.
     */
    @Override
    public String toString()
    {
      StringBuffer sb = new StringBuffer(qualifier).append(" (");

      // Show field names
      for (int i = 0; i < options.length; i++)
      {
        if (i > 0) sb.append(",");
        sb.append(options[i]);
      }
      sb.append(")");

      // Sub field name
      sb.append(" - ").append(subfieldName);

      return sb.toString();
    }
  }

  /**
   * String-based restriction: the allowed values are kept sorted so that Arrays.binarySearch in
   * the outer class finds them.
   */
  public class QualifiedRestriction implements Serializable
  {

    private final String qualifier;

    private final DataComponent[] options;

    private final boolean dssPresent;

    private final String[] dssRestrictions;

    private final String subfieldName;

    /**
     * Package-private and already sorted; callers must not reorder it, or the binary searches stop
     * working.
     */
    final String[] restrictions;

    /**
     * Allowed values are the explicit restrictions plus every integer produced by expanding the
     * ranges, sorted together.
     */
    public QualifiedRestriction(String qualifier, DataComponent[] options, boolean dssPresent,
        String[] dssRestrictions, String subfieldName, String[] restrictions,
        String[] ranges)
    {
      this.qualifier = qualifier;
      this.options = options;
      this.dssPresent = dssPresent;
      this.dssRestrictions = dssRestrictions;

      if (dssRestrictions != null)
      {
        // Sorts the caller's array in place rather than a copy.
        Arrays.sort(dssRestrictions);
      }

      this.subfieldName = subfieldName;
      // Copied into a growable list so that range values can be appended to it.
      List<String> allRestrictions = new ArrayList<String>(Arrays.asList(restrictions));
      for (int i = 0; i < ranges.length; i++)
      {
        // Each range is "min|max|padded"
        String range = ranges[i];
        // Each entry must split into at least three parts on the literal '|', or the index access
        // below throws ArrayIndexOutOfBoundsException.
        String[] values = range.split("\\|");

        String min = values[0];
        String max = values[1];
        String padded = values[2];
        addNumericRange(min, max, padded, allRestrictions);
      }
      // The sort is lexical, so unpadded values order as "10" before "9", while equal-width padded
      // values keep their numeric order.
      this.restrictions = allRestrictions.toArray(new String[0]);

      if (restrictions != null)
      {
        Arrays.sort(this.restrictions);
      }
    }

    public QualifiedRestriction(String qualifier, DataComponent[] options, boolean dssPresent,
        String[] dssRestrictions, String subfieldName, String[] restrictions)
    {
      this.qualifier = qualifier;
      this.options = options;
      this.dssPresent = dssPresent;
      this.dssRestrictions = dssRestrictions;

      if (dssRestrictions != null)
      {
        Arrays.sort(dssRestrictions);
      }

      this.subfieldName = subfieldName;
      // The caller's array itself is held and sorted in place.
      this.restrictions = restrictions;

      if (restrictions != null)
      {
        Arrays.sort(this.restrictions);
      }
    }

    /**
     * Adds every integer from min to max inclusive; min greater than max adds nothing. Non-numeric
     * bounds throw NumberFormatException, and any padded text other than "true" (case-insensitive)
     * means no padding. With padding, each value is padded with "0" to the digit count of max,
     * which is two for a max of 12.
     */
    private void addNumericRange(String min, String max, String padded, List<String> allRestrictions)
    {
      int minInt = Integer.parseInt(min);
      int maxInt = Integer.parseInt(max);
      boolean paddedBoolean = Boolean.parseBoolean(padded);

      for (int i = minInt; i <= maxInt; i++)
      {
        if (paddedBoolean)
        {
          allRestrictions.add(Utils.pad(Integer.toString(i), "0", PadJustificationEnum.RIGHT, -1, Integer.toString(maxInt).length()));
        }
        else
        {
          allRestrictions.add(Integer.toString(i));
        }
      }
    }

    public String getQualifier()
    {
      return qualifier;
    }

    public DataComponent[] getOptions()
    {
      return options;
    }

    public boolean isDSSPresent()
    {
      return dssPresent;
    }

    public String[] getDSSRestrictions()
    {
      return dssRestrictions;
    }

    public String getSubfieldName()
    {
      return subfieldName;
    }

    public String[] getRestrictions()
    {
      return restrictions;
    }

    @Override
    public String toString()
    {
      StringBuffer sb = new StringBuffer(qualifier).append(" (");

      // Show field names
      for (int i = 0; i < options.length; i++)
      {
        if (i > 0) sb.append(",");
        sb.append(options[i]);
      }
      sb.append(")");

      // Sub field name
      sb.append(" - ").append(subfieldName);

      return sb.toString();
    }
  }
}
