package com.ibm.form.nitro.service.reminders.impl;

import com.ibm.form.nitro.service.reminders.IWorkingDays;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Set;

/**
 * Each constant carries the string form returned by value() and matched by from(). BUSINESSDAYS
 * skips the given non-work days, while CALENDARDAYS ignores that set entirely.
 */
public enum WorkingDays implements IWorkingDays {
    /** 
     * Days are interpreted as business days
     */
    BUSINESSDAYS("businessDays") {

		@Override
		public LocalDate plusDays(LocalDate pStartDay, long pNoOfDays, Set<DayOfWeek> pNonWorkDays) {
			return WorkingDaysUtil.plusBusinessDays(pStartDay, pNoOfDays, pNonWorkDays);
		}

		@Override
		public LocalDate minusDays(LocalDate pStartDay, long pNoOfDays, Set<DayOfWeek> pNonWorkDays) {
			return WorkingDaysUtil.minusBusinessDays(pStartDay, pNoOfDays, pNonWorkDays);
		}

		@Override
		public long between(LocalDate pStartDay, LocalDate pEndDay, Set<DayOfWeek> pNonWorkDays) {
			return betweenBusinessDays(pStartDay, pEndDay, pNonWorkDays);
		}
    },
    /** 
     * Days are interpreted as calendar days
     */
    CALENDARDAYS("calendarDays") {

		@Override
		public LocalDate plusDays(LocalDate pStartDay, long pNoOfDays, Set<DayOfWeek> pNonWorkDays) {
			return plusCalendarDays(pStartDay, pNoOfDays);
		}

		@Override
		public LocalDate minusDays(LocalDate pStartDay, long pNoOfDays, Set<DayOfWeek> pNonWorkDays) {
			return minusCalendarDays(pStartDay, pNoOfDays);
		}

		@Override
		public long between(LocalDate pStartDay, LocalDate pEndDay, Set<DayOfWeek> pNonWorkDays) {
			return betweenCalendarDays(pStartDay, pEndDay);
		}
    };
    
    private String mValue = null;
    WorkingDays(String pValue) {
        mValue = pValue;
    }
    /**
     * The match is exact and case-sensitive, e.g. "businessDays". It returns null for an unknown
     * or null argument rather than throwing.
     */
    public static IWorkingDays from(String pValue) {
        IWorkingDays ret = null;
        for (WorkingDays wd : WorkingDays.values()) {
            if (wd.mValue.equals(pValue)) {
                ret = wd;
                break;
            }
        }
        return ret;
    }

    @Override
    public String value() {
        return mValue;
    }
    
    /**
     * Calculate the number of working days between two dates of interest;
     * negative if the start day is after the end day
     * @param pEndDay date of interest
     * @param pNonWorkDays a set of non work days
     * @return number of working days
     */
    public static long betweenBusinessDays(LocalDate pStartDay, LocalDate pEndDay, Set<DayOfWeek> pNonWorkDays) {
        long result = 0L;
        long sign = 1L;
        LocalDate startDay = pStartDay;
        LocalDate endDay = pEndDay;
        // Swapping lets one forward loop serve both orders, and the sign restores the direction,
        // so reversed arguments give the negated count.
        if (pStartDay.isAfter(pEndDay)) {
            startDay = pEndDay;
            endDay = pStartDay;
            sign = -1L;
        }
        // Counts the days after the start, up to and including the end. With Saturday and Sunday
        // as non-work days, Friday to the next Monday steps through Sat, Sun and Mon and gives 1.
        // Equal dates give 0, and an empty set gives the calendar difference.
        while (startDay.isBefore(endDay)) {
            startDay = startDay.plusDays(1L);
            if (!pNonWorkDays.contains(startDay.getDayOfWeek())) {
                result++;
            }
        }
        
        return sign * result;
    }

    /**
     * Add the given number of days to the given day
     */
    public static LocalDate plusCalendarDays(LocalDate pStartDay, long pNoOfDays) {
        return pStartDay.plus(pNoOfDays, ChronoUnit.DAYS);
    }
    
    /**
     * Subtract the given number of days from the given start day
     */
    public static LocalDate minusCalendarDays(LocalDate pStartDay, long pNoOfDays) {
        return pStartDay.minus(pNoOfDays, ChronoUnit.DAYS);
    }
    
    /**
     * Calculates the real difference between the two given dates of interest
     */
    public static long betweenCalendarDays(LocalDate pStartDay, LocalDate pEndDay) {
        return ChronoUnit.DAYS.between(pStartDay, pEndDay);
    }
}
