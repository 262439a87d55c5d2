package biz.c24.io.api.data.fpml;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.saxon.SaxonXPath;

import java.util.Calendar;

public class FpMLValidator {

	public static boolean isParametric(ComplexDataObject message)
	{
		String xpathString = "count(//cashflows) = 0 or //cashflows/cashflowsMatchParameters = 'true'";
		try {
			SaxonXPath saxPath = new SaxonXPath(xpathString);
			return saxPath.getBoolean(message);
		} catch (IOXPathException e) {
			return false;
		}
	}
	
	public static boolean isFrequencyEquivalent(String firstPeriod, int firstMultiplier, String secondPeriod, int secondMultiplier)
	{
		
		if (firstPeriod.equals(secondPeriod))
		{
			return secondMultiplier == firstMultiplier;
		}
		// Months against years
		if ((firstPeriod.equals("M")) && (secondPeriod.equals("Y")))
		{
			return (secondMultiplier * 12) == firstMultiplier;
		}
		// Weeks against months
		if ((firstPeriod.equals("W")) && (secondPeriod.equals("M")))
		{
			return (secondMultiplier * 4) == firstMultiplier;
		}
		// Days against weeks
		if ((firstPeriod.equals("D")) && (secondPeriod.equals("W")))
		{
			return (secondMultiplier * 7) == firstMultiplier;
		}
		return false;
	}
	
	public static boolean isIntegerMultiple(String firstPeriod, int firstMultiplier, String secondPeriod, int secondMultiplier)
	{
		if (firstPeriod.equals(secondPeriod))
		{
			return (secondMultiplier % firstMultiplier) == 0;
		}
		// Months against years
		if ((firstPeriod.equals("M")) && (secondPeriod.equals("Y")))
		{
			return ((secondMultiplier * 12) % firstMultiplier) == 0;
		}
		// Weeks against months
		if ((firstPeriod.equals("W")) && (secondPeriod.equals("M")))
		{
			return (secondMultiplier * 4) % firstMultiplier == 0;
		}
		// Days against weeks
		if ((firstPeriod.equals("D")) && (secondPeriod.equals("W")))
		{
			return (secondMultiplier * 7) % firstMultiplier == 0;
		}
		if ((firstPeriod.equals("D")) && (firstMultiplier == 1))
		{
			return true;
		}
		if (secondPeriod.equals("T") && (secondMultiplier == 1))
		{
			return true;
		}

		return false;
	}
	
	public static boolean isPeriodMultiple(ISO8601Date firstDate, ISO8601Date secondDate, String period, int multiplier)
	{
		// Check period multiple
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTime(firstDate.toDate());
		c2.setTime(secondDate.toDate());
		if (period.equals("W"))
		{
			// Difference in whole days must be a multiple of the week count; rounded, as a
			// daylight saving shift makes a day 23 or 25 hours long
			if (Math.round((c2.getTime().getTime() - c1.getTime().getTime()) / (1000d * 60d * 60d * 24d))% (7 * multiplier) != 0)
			{
				return false;
			}
		}
		if (period.equals("M"))
		{
			if (c2.get(Calendar.DAY_OF_MONTH) != c1.get(Calendar.DAY_OF_MONTH))
			{
				return false;
			}
			else if(((c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12 + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH))% (multiplier) != 0)
			{
				return false;
			}
		}
		if (period.equals("Y"))
		{
			if (c2.get(Calendar.MONTH) != c1.get(Calendar.MONTH) || c2.get(Calendar.DAY_OF_MONTH) != c1.get(Calendar.DAY_OF_MONTH))
			{
				return false;
			}
			else if(((c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12 + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH))% (12  * multiplier) != 0)
			{
				return false;
			}
		}
		return true;
	}
	
	public static class RegularPeriod<T> {
		T startDate;
		T endDate;
		public RegularPeriod(T startDate, T endDate) {
			this.startDate = startDate;
			this.endDate = endDate;
		}
		public T getStartDate() {
			return startDate;
		}
		public T getEndDate() {
			return endDate;
		}
	}
	
	private static FpMLValidator fpMLValidator = new FpMLValidator();
	
	
	public static RegularPeriod calculateRegularPeriod(ComplexDataObject calculationPeriodDates) throws FpMLValidationException {
	    return fpMLValidator.calculateRegularPeriodImpl(calculationPeriodDates);
	}
	
	protected RegularPeriod calculateRegularPeriodImpl(ComplexDataObject calculationPeriodDates) throws FpMLValidationException
	{		
		String firstSubGroup;
		ComplexDataObject effectiveDateOrRelativeEffectiveDateGroup;
		Object effectiveDate = null;
		Object terminationDate = null;
		
		// Get the first and last regular periods and the dates to use if these are not supplied in the instance
		// First we look at the effectiveDate (unadjusted)
		if (calculationPeriodDates.containsElementDecl("effectiveDate"))
		{
			effectiveDate = ((ComplexDataObject)((ComplexDataObject)calculationPeriodDates.getElement("effectiveDate")).getElement("unadjustedDate")).getContent();
		}
		// Otherwise we look in the first sub group
		else if (calculationPeriodDates.containsElementDecl(calculationPeriodDates.getElementDecl(0).getName()))
		{
			firstSubGroup = calculationPeriodDates.getElementDecl(0).getName();
			// the following cast should work because this has to be a complex type
			effectiveDateOrRelativeEffectiveDateGroup = (ComplexDataObject)calculationPeriodDates.getElement(firstSubGroup);
			if (effectiveDateOrRelativeEffectiveDateGroup.containsElementDecl("effectiveDate") && ((ComplexDataObject)effectiveDateOrRelativeEffectiveDateGroup.getElement("effectiveDate")).containsElementDecl("unadjustedDate"))
			{
				effectiveDate = ((ComplexDataObject)((ComplexDataObject)effectiveDateOrRelativeEffectiveDateGroup.getElement("effectiveDate")).getElement("unadjustedDate")).getContent();
			}
			else
			{
				ComplexDataObject effective = ((ComplexDataObject)effectiveDateOrRelativeEffectiveDateGroup.getElement("effectiveDate"));
				ComplexDataObject adjustableDateModel = ((ComplexDataObject)effective.getElement("AdjustableDate.model"));
				effectiveDate = ((ComplexDataObject)(adjustableDateModel.getElement("unadjustedDate"))).getContent();
			}
		}
		// Now we look at terminationDate
		if (calculationPeriodDates.containsElementDecl("terminationDate"))
		{
			terminationDate = ((ComplexDataObject)((ComplexDataObject)calculationPeriodDates.getElement("terminationDate")).getElement("unadjustedDate")).getContent();
		}
		// Otherwise we look in the second sub group
		else if (calculationPeriodDates.containsElementDecl(calculationPeriodDates.getElementDecl(1).getName()))
		{
			String secondSubGroup = calculationPeriodDates.getElementDecl(1).getName();
			ComplexDataObject terminationDateOrRelativeTerminationDateGroup;
			// the following cast should work because this has to be complex
			terminationDateOrRelativeTerminationDateGroup = (ComplexDataObject)calculationPeriodDates.getElement(secondSubGroup);
			// If the terminationDate has no direct unadjustedDate, it is
			// taken from the AdjustableDate.model group instead
			if (terminationDateOrRelativeTerminationDateGroup.containsElementDecl("terminationDate") && ((ComplexDataObject)terminationDateOrRelativeTerminationDateGroup.getElement("terminationDate")).containsElementDecl("unadjustedDate"))
			{
				terminationDate = ((ComplexDataObject)((ComplexDataObject)terminationDateOrRelativeTerminationDateGroup.getElement("terminationDate")).getElement("unadjustedDate")).getContent();
			}
			else
			{
				ComplexDataObject termination = ((ComplexDataObject)terminationDateOrRelativeTerminationDateGroup.getElement("terminationDate"));
				ComplexDataObject adjustableDateModel = ((ComplexDataObject)termination.getElement("AdjustableDate.model"));
				terminationDate = ((ComplexDataObject)(adjustableDateModel.getElement("unadjustedDate"))).getContent();
			}
		}
		
		Object firstRegularPeriodStartDate = calculationPeriodDates.getElement("firstRegularPeriodStartDate");
		Object lastRegularPeriodEndDate = calculationPeriodDates.getElement("lastRegularPeriodEndDate");
		
		Object startDate = null;
		Object endDate = null;
		// Use firstRegularPeriodStartDate if present,
		// otherwise the (unadjusted) effectiveDate.
		if (null != firstRegularPeriodStartDate)
		{
			startDate = firstRegularPeriodStartDate;
		}
		else
		{
			startDate = effectiveDate;
		}
		// Use lastRegularPeriodEndDate if present,
		// otherwise the (unadjusted) terminationDate.
		if (null != lastRegularPeriodEndDate)
		{
			endDate = lastRegularPeriodEndDate;
		}
		else
		{
			endDate = terminationDate;
		}

		if (null == startDate || null == endDate)
		{
			throw new FpMLValidationException("FpMLValidator: Could not calculate regular period because start or end date not found");
		}
		
		return convertRegularPeriod(startDate, endDate);
	}


	protected RegularPeriod convertRegularPeriod(Object startDate, Object endDate) {
		return new RegularPeriod<Object>(startDate, endDate);
	}

	/**
	 * Check that the test date matches an unadjusted calc period date
	 * on the interest rate stream
	 * 
	 * @param interestRateStream An interest rate stream to validate
	 * @param testDate The date to look for
	 * @return true if it matches
	 * @throws FpMLValidationException
	 */
	public static boolean matchesUnadjustedCalcPeriodDates(ComplexDataObject interestRateStream, ISO8601Date testDate) throws FpMLValidationException
	{
		return fpMLValidator.matchesUnadjustedCalcPeriodDatesInternal(interestRateStream, testDate);
	}
	
	public boolean matchesUnadjustedCalcPeriodDatesInternal(ComplexDataObject interestRateStream, ISO8601Date testDate) throws FpMLValidationException
	{
		try {
			if (interestRateStream.getElementCount("calculationPeriodDates") == 0)
			{
				// First check there is a calculationPeriodDates element
				throw new FpMLValidationException("FpMLValidator: calculationPeriodDates element missing from InterestRateStream");
			}
			// Get the calculationPeriodDates element
			ComplexDataObject calculationPeriodDates = (ComplexDataObject)interestRateStream.getElement("calculationPeriodDates");
			if (calculationPeriodDates.getElementCount("calculationPeriodFrequency") == 0)
			{
				throw new FpMLValidationException("FpMLValidator: calculationPeriodDates/calculationPeriodFrequency element missing from InterestRateStream");
			}
			ComplexDataObject calculationPeriodFrequency = (ComplexDataObject)calculationPeriodDates.getElement("calculationPeriodFrequency");
			// Now pick up the within Frequency elements
			if (!(IOXPathFactory.getInstance("count(periodMultiplier) > 0 and count(period) > 0 and count(rollConvention) > 0")).getBoolean(calculationPeriodFrequency))
			{
				throw new FpMLValidationException("FpMLValidator: calculationPeriodDates/calculationPeriodFrequency is missing mandatory child elements");
			}
	
			int periodMultiplier = (IOXPathFactory.getInstance("periodMultiplier")).getNumber(calculationPeriodFrequency).intValue();
			String period = (IOXPathFactory.getInstance("period")).getObject(calculationPeriodFrequency).toString();
			String rollConvention = calculationPeriodFrequency.getElement("rollConvention").toString();
	
			RegularPeriod rp = calculateRegularPeriod(calculationPeriodDates);
			if (null == rp)
			{
				// We could not determine start and end so default to overriding the test
				return true;
			}

			if ((interestRateStream.getElementCount("cashflows") != 0) && (((ComplexDataObject)interestRateStream.getElement("cashflows")).getElement("cashflowsMatchParameters") != Boolean.TRUE))
			{
				// cashflows do not match the parameters so the dates can't be tested
				return true;
			}
			
			return checkPeriod(rp, testDate, periodMultiplier, period, rollConvention);
		} catch (IOXPathException e) {
			throw new FpMLValidationException(e);
		}
	}


	protected boolean checkPeriod(RegularPeriod rp, Comparable testDate, int periodMultiplier, String period, String rollConvention) {
		// Set up the date from which we will spin forward
		ISO8601Date nextCalcPeriodDate = (ISO8601Date)rp.getStartDate();
		while (nextCalcPeriodDate.compareTo(rp.getEndDate()) == -1)
		{
			if (testDate.compareTo(nextCalcPeriodDate) == 0)
			{
				return true;
			}
			if (!period.equals("T"))
			{
				ISO8601Date baseDate = nextCalcPeriodDate;
				nextCalcPeriodDate = incrementDate(baseDate, periodMultiplier, period, rollConvention, rp);
			}
			else
			{
				// T or term period
				nextCalcPeriodDate = (ISO8601Date)rp.getEndDate();
			}
		}
		if (testDate.compareTo(nextCalcPeriodDate) == 0)
		{
			return true;
		}
		return false;
	}
	
	public static boolean dividesRegularPeriod(ComplexDataObject calculationPeriodDates) throws FpMLValidationException {
		return fpMLValidator.dividesRegularPeriodInternal(calculationPeriodDates);
	}
	
	/**
	 * Check that each increment of the calculated period results in a date that will match
	 * the end of the regular period
	 * 
	 * @param calculationPeriodDates The calculation period dates
	 * @return true if it matches
	 * @throws FpMLValidationException
	 */
	public boolean dividesRegularPeriodInternal(ComplexDataObject calculationPeriodDates) throws FpMLValidationException
	{
		try {
			if (calculationPeriodDates.getElementCount("calculationPeriodFrequency") == 0)
			{
				throw new FpMLValidationException("FpMLValidator: calculationPeriodFrequency element missing from calculationPeriodDates");
			}
			ComplexDataObject calculationPeriodFrequency = (ComplexDataObject)calculationPeriodDates.getElement("calculationPeriodFrequency");
			// Now pick up the within Frequency elements
			if (!(IOXPathFactory.getInstance("count(periodMultiplier) > 0 and count(period) > 0 and count(rollConvention) > 0")).getBoolean(calculationPeriodFrequency))
			{
				throw new FpMLValidationException("FpMLValidator: calculationPeriodDates/calculationPeriodFrequency is missing mandatory child elements");
			}
	
			int periodMultiplier = (IOXPathFactory.getInstance("periodMultiplier")).getNumber(calculationPeriodFrequency).intValue();
			String period = (IOXPathFactory.getInstance("period")).getObject(calculationPeriodFrequency).toString();
			String rollConvention = calculationPeriodFrequency.getElement("rollConvention").toString();
			
			// Will pass this in the case of a term deal
			if (period.equals("T"))
			{
				return true;
			}
	
			RegularPeriod rp = calculateRegularPeriod(calculationPeriodDates);
			if (null == rp)
			{
				// We could not determine start and end so default to overriding the test
				return true;
			}
			
			return compareStartAndEndDates(rp, periodMultiplier, period, rollConvention);
		} catch (IOXPathException e) {
			throw new FpMLValidationException(e);
		}
	}

	
	protected boolean compareStartAndEndDates(RegularPeriod rp, int periodMultiplier, String period, String rollConvention) {
		// Set up the date from which we will spin forward
		ISO8601Date nextCalcPeriodDate = (ISO8601Date)rp.getStartDate();
		ISO8601Date baseDate;
		while (nextCalcPeriodDate.compareTo(rp.getEndDate()) == -1)
		{
			baseDate = nextCalcPeriodDate;
			nextCalcPeriodDate = incrementDate(baseDate, periodMultiplier, period, rollConvention, rp);
		}
	
		// We know that if we have a match, it will be at this point
		if (nextCalcPeriodDate.compareTo(rp.getEndDate()) == 0)
		{
			return true;
		}
		return false;
	}
	/**
	 * method to increment a date according to the calculation period passed in by the user
	 * @param base a date to increment
	 * @param periodMultiplier the period multiplier
	 * @param period is day(s), week(s), month(s) or year(s)
	 * @param rollConvention is either an integer, or EOM
	 * @param rp the regular period whose end date is returned if the period multiplier is not positive
	 * @return the incremented date
	 */
	protected static ISO8601Date incrementDate(ISO8601Date base, int periodMultiplier, String period, String rollConvention, RegularPeriod rp) {
		ISO8601Date returnDate = null;
	
		StringBuffer year_ = new StringBuffer();
		year_.append(base.getCentury()); 
		year_.append(((base.getYear() < 10) ? ("0" + base.getYear()) : Short.toString(base.getYear())));
		
		// subtract 1 from the month to go into a zero based month
		java.util.GregorianCalendar baseGC = new java.util.GregorianCalendar(
				Integer.parseInt(year_.toString()), base.getMonth() - 1,
				base.getDay());
	
		if (periodMultiplier > 0) {
			if (period.equals("D")) {
				baseGC.add(java.util.GregorianCalendar.DATE, periodMultiplier);
			} else if (period.equals("W")) {
				baseGC.add(java.util.GregorianCalendar.WEEK_OF_YEAR, periodMultiplier);
			} else if (period.equals("M")) {
				baseGC.add(java.util.GregorianCalendar.MONTH, periodMultiplier);
				if (rollConvention.equals("EOM")) {
					baseGC.set(java.util.GregorianCalendar.DATE, baseGC.getActualMaximum(java.util.GregorianCalendar.DATE));
				} else {
					try {
						int day = Integer.parseInt(rollConvention);
						baseGC.set(java.util.GregorianCalendar.DATE, (day <= baseGC.getActualMaximum(java.util.GregorianCalendar.DATE) ? day : baseGC.getActualMaximum(java.util.GregorianCalendar.DATE))); 
					}
					catch (NumberFormatException e) {
						// Non-numeric roll conventions leave the day unchanged
					}
				}
			} else if (period.equals("Y")) {
				baseGC.add(java.util.GregorianCalendar.YEAR, periodMultiplier);
				if (rollConvention.equals("EOM")) {
					baseGC.set(java.util.GregorianCalendar.DATE, baseGC.getActualMaximum(java.util.GregorianCalendar.DATE));
				} else {
					try {
						int day = Integer.parseInt(rollConvention);
						baseGC.set(java.util.GregorianCalendar.DATE, (day <= baseGC.getActualMaximum(java.util.GregorianCalendar.DATE) ? day : baseGC.getActualMaximum(java.util.GregorianCalendar.DATE))); 
					}
					catch (NumberFormatException e) {
						// Non-numeric roll conventions leave the day unchanged
					}
				}
			}
			returnDate = new ISO8601Date(baseGC.getTimeInMillis(), base.getTimeZone());
			return returnDate;			
		} 
		return (ISO8601Date) rp.getEndDate();
	}

	public static class FpMLValidationException extends Exception {
		public FpMLValidationException(String msg) {
			super(msg);
		}
		
		FpMLValidationException(Throwable cause) {
			super(cause);
		}
	}
}
