/*
 * Builds a tiny interest rate stream model by hand in a static initializer and checks
 * FpMLValidator's static rules against objects made from it. The type helper assembles each
 * complex type, and child creates a sub-object from its parent's element declaration and attaches
 * it. The date-and-frequency stream builder starts from the cashflow builder with null, so the
 * streams it makes never have cashflows. All tests share MODEL and STREAM, only read them, and
 * build fresh objects from them.
 */
package biz.c24.io.api.data.fpml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.fpml.FpMLValidator.FpMLValidationException;

import java.util.TimeZone;

import org.junit.Test;

/**
 * The FpML checks on a small hand-built interest rate stream:
 * <pre>
 * interestRateStream
 *   calculationPeriodDates 0..1
 *     effectiveDate / unadjustedDate (date content), terminationDate / unadjustedDate
 *     calculationPeriodFrequency: periodMultiplier int, period string, rollConvention string 0..1
 *     firstRegularPeriodStartDate date 0..1, lastRegularPeriodEndDate date 0..1
 *   cashflows 0..1: cashflowsMatchParameters boolean
 * </pre>
 */
public class FpMLValidatorTest {

    /**
     * Every type and element built here points at this one model.
     */
    private static final DataModel MODEL = new DataModel();

    /**
     * Root declaration that every test object is created from, one fresh stream per builder call.
     */
    private static final Element STREAM;

    static {
        // The date travels as this complex type's content, not as a child element, which is why
        // the builder below calls setContent on it.
        ComplexDataType unadjusted = new ComplexDataType();
        unadjusted.setName("AdjustableDate");
        unadjusted.setModel(MODEL);
        // the validator reads the content as an ISO8601Date; no content type formats it here
        unadjusted.setContentType((SimpleDataType) GenericDateDataType.getInstance());
        // Shared by effectiveDate and terminationDate, so both have the same unadjustedDate shape.
        ComplexDataType adjustable = type("AdjustableOrRelativeDate",
                new Element("unadjustedDate", 1, 1, unadjusted, MODEL));
        // rollConvention is 0..1 here, which lets frequencyWithoutRollConventionFails build a
        // frequency without it.
        ComplexDataType frequency = type("CalculationPeriodFrequency",
                new Element("periodMultiplier", 1, 1, IntDataType.getInstance(), MODEL),
                new Element("period", 1, 1, StringDataType.getInstance(), MODEL),
                new Element("rollConvention", 0, 1, StringDataType.getInstance(), MODEL));
        ComplexDataType dates = type("CalculationPeriodDates",
                new Element("effectiveDate", 1, 1, adjustable, MODEL),
                new Element("terminationDate", 1, 1, adjustable, MODEL),
                new Element("calculationPeriodFrequency", 1, 1, frequency, MODEL),
                new Element("firstRegularPeriodStartDate", 0, 1, GenericDateDataType.getInstance(), MODEL),
                new Element("lastRegularPeriodEndDate", 0, 1, GenericDateDataType.getInstance(), MODEL));
        ComplexDataType cashflows = type("Cashflows",
                new Element("cashflowsMatchParameters", 1, 1, BooleanDataType.getInstance(), MODEL));
        // Both children are 0..1, so a stream may lack either; stream(null) relies on that to
        // leave out cashflows.
        STREAM = new Element("interestRateStream", 1, 1, type("InterestRateStream",
                new Element("calculationPeriodDates", 0, 1, dates, MODEL),
                new Element("cashflows", 0, 1, cashflows, MODEL)), MODEL);
    }

    /**
     * Adds the elements in argument order, so each type's declaration order follows the call.
     */
    private static ComplexDataType type(String name, Element... elements) {
        ComplexDataType type = new ComplexDataType();
        type.setName(name);
        type.setModel(MODEL);
        for (Element element : elements) {
            type.addElementDecl(element);
        }
        return type;
    }

    /**
     * Looks up the child's declaration on the parent, creates an object from it and attaches it
     * before returning it, so callers fill in a child that is already part of the tree; the cast
     * requires a complex child.
     */
    private static ComplexDataObject child(ComplexDataObject parent, String name) {
        ComplexDataObject child = (ComplexDataObject) parent.getElementDecl(name).createObject();
        parent.addElement(name, child);
        return child;
    }

    /**
     * Null leaves cashflows out entirely, while TRUE or FALSE adds a cashflows child carrying that
     * cashflowsMatchParameters value.
     */
    private static ComplexDataObject stream(Boolean cashflowsMatch) {
        ComplexDataObject stream = (ComplexDataObject) STREAM.createObject();
        if (cashflowsMatch != null) {
            child(stream, "cashflows").addElement("cashflowsMatchParameters", cashflowsMatch);
        }
        return stream;
    }

    /**
     * A stream from 2024-01-15 to 2025-01-15 with the given frequency.
     */
    private static ComplexDataObject stream(int multiplier, String period, String roll) throws Exception {
        // Starts with no cashflows; the dates and frequency are then added under
        // calculationPeriodDates.
        ComplexDataObject stream = stream(null);
        ComplexDataObject dates = child(stream, "calculationPeriodDates");
        child(child(dates, "effectiveDate"), "unadjustedDate").setContent(new ISO8601Date("2024-01-15"));
        child(child(dates, "terminationDate"), "unadjustedDate").setContent(new ISO8601Date("2025-01-15"));
        ComplexDataObject frequency = child(dates, "calculationPeriodFrequency");
        frequency.addElement("periodMultiplier", Integer.valueOf(multiplier));
        frequency.addElement("period", period);
        // A null roll leaves rollConvention unset, the case the last test expects to throw.
        if (roll != null) {
            frequency.addElement("rollConvention", roll);
        }
        return stream;
    }

    /**
     * Returns the calculationPeriodDates child, which is what dividesRegularPeriod takes, not the
     * stream itself.
     */
    private static ComplexDataObject dates(ComplexDataObject stream) {
        return (ComplexDataObject) stream.getElement("calculationPeriodDates");
    }

    @Test
    public void parametricWithoutCashflowsOrWhenTheyMatch() {
        // A stream without cashflows counts as parametric, as does one whose cashflows match the
        // parameters; FALSE makes it non-parametric.
        assertTrue(FpMLValidator.isParametric(stream(null)));
        assertTrue(FpMLValidator.isParametric(stream(Boolean.TRUE)));
        assertFalse(FpMLValidator.isParametric(stream(Boolean.FALSE)));
    }

    @Test
    public void frequenciesAndPeriodMultiples() throws Exception {
        // Twelve months equal one year, but four weeks are not two months.
        assertTrue(FpMLValidator.isFrequencyEquivalent("M", 12, "Y", 1));
        assertFalse(FpMLValidator.isFrequencyEquivalent("W", 4, "M", 2));
        // Three months fit a year four times, while five months do not, since 12 / 5 leaves 2; a
        // period of 1 T is accepted against 3 weeks.
        assertTrue(FpMLValidator.isIntegerMultiple("M", 3, "Y", 1));
        assertFalse(FpMLValidator.isIntegerMultiple("M", 5, "Y", 1));
        assertTrue(FpMLValidator.isIntegerMultiple("W", 3, "T", 1));

        ISO8601Date start = new ISO8601Date("2024-01-15");
        // From 2024-01-15 to 2024-07-15 is six months: two 3-month periods, but one and a half
        // 4-month periods.
        assertTrue(FpMLValidator.isPeriodMultiple(start, new ISO8601Date("2024-07-15"), "M", 3));
        assertFalse(FpMLValidator.isPeriodMultiple(start, new ISO8601Date("2024-07-15"), "M", 4));
        // 2024-01-15 to 2024-02-01 is 17 days, which is not a whole number of weeks.
        assertFalse(FpMLValidator.isPeriodMultiple(start, new ISO8601Date("2024-02-01"), "W", 1));
        // a year after a leap day count, and weeks across a daylight saving change
        ISO8601Date leapMarch = new ISO8601Date("2024-03-01");
        assertTrue(FpMLValidator.isPeriodMultiple(leapMarch, new ISO8601Date("2025-03-01"), "Y", 1));
        ISO8601Date march = new ISO8601Date("2024-03-01");
        ISO8601Date april = new ISO8601Date("2024-04-05");
        march.adjustTimeZone(TimeZone.getTimeZone("Europe/London"));
        april.adjustTimeZone(TimeZone.getTimeZone("Europe/London"));
        // March 1 to April 5, 2024 is 30 + 5 = 35 days, five weeks, even though in the London zone
        // that span is one hour short; the check must still count five.
        assertTrue(FpMLValidator.isPeriodMultiple(march, april, "W", 5));
    }

    @Test
    public void regularPeriodDividedByTheFrequency() throws Exception {
        // Each stream runs twelve months, from 2024-01-15 to 2025-01-15, with no regular period
        // dates set: 3 divides 12 and 5 does not.
        assertTrue(FpMLValidator.dividesRegularPeriod(dates(stream(3, "M", "15"))));
        assertFalse(FpMLValidator.dividesRegularPeriod(dates(stream(5, "M", "15"))));
        assertTrue(FpMLValidator.dividesRegularPeriod(dates(stream(1, "T", "NONE"))));

        ComplexDataObject quarterly = stream(3, "M", "15");
        // Quarterly dates from 2024-01-15 fall on 04-15 and 07-15, so 2024-07-15 matches and the
        // day after does not.
        assertTrue(FpMLValidator.matchesUnadjustedCalcPeriodDates(quarterly, new ISO8601Date("2024-07-15")));
        assertFalse(FpMLValidator.matchesUnadjustedCalcPeriodDates(quarterly, new ISO8601Date("2024-07-16")));
    }

    @Test
    public void frequencyWithoutRollConventionFails() throws Exception {
        // A frequency with no rollConvention must make dividesRegularPeriod throw
        // FpMLValidationException; reaching fail means it returned normally.
        try {
            FpMLValidator.dividesRegularPeriod(dates(stream(3, "M", null)));
            fail();
        } catch (FpMLValidationException expected) {
        }
    }
}
