/*
 * Moves a date forward or backward by a count of working days, where a working day is any day of
 * week not in the given non-work set. A negative count is passed to the opposite method with its
 * sign flipped.
 */
package com.ibm.form.nitro.service.reminders.impl;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.function.UnaryOperator;

public class WorkingDaysUtil {

    private WorkingDaysUtil() {
    }
    
    public static LocalDate plusBusinessDays(LocalDate pStartDay, long pNoOfDays, Set<DayOfWeek> pNonWorkDays) {
        if (pNoOfDays < 0L) {
            return minusBusinessDays(pStartDay, -pNoOfDays, pNonWorkDays);
        }
        return addSubBusinessDays(pStartDay, pNoOfDays, pNonWorkDays, (ld) -> ld.plus(1L, ChronoUnit.DAYS));
    }
    
    public static LocalDate minusBusinessDays(LocalDate pStartDay, long pNoOfDays, Set<DayOfWeek> pNonWorkDays) {
        if (pNoOfDays < 0L) {
            return plusBusinessDays(pStartDay, -pNoOfDays, pNonWorkDays);
        }
        return addSubBusinessDays(pStartDay, pNoOfDays, pNonWorkDays, (ld) -> ld.minus(1L, ChronoUnit.DAYS));
    }
    

    /**
     * Each step moves one calendar day with pUO and counts the day only if it is a working day.
     * With Saturday and Sunday as non-work days, Friday plus 1 passes Saturday and Sunday
     * uncounted and returns Monday. A count of 0 returns the start day as given, even when it is a
     * non-work day.
     */
    private static LocalDate addSubBusinessDays(LocalDate pStartDay, long pNoOfDays, Set<DayOfWeek> pNonWorkDays, UnaryOperator<LocalDate> pUO) {
        LocalDate resultLD = pStartDay;
        // steps one day at a time, counting only working days
        for (long i = 0L; i < pNoOfDays;) {
            resultLD = pUO.apply(resultLD);
            if (!pNonWorkDays.contains(resultLD.getDayOfWeek())) {
                i++;
            }
        }
        return resultLD;
    }
}
