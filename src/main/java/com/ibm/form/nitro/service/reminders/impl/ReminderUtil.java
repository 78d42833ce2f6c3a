package com.ibm.form.nitro.service.reminders.impl;

import com.ibm.form.nitro.datastore.model.IReminderRef;
import com.ibm.form.nitro.service.config.IRemindersSettings;
import com.ibm.form.nitro.service.reminders.DueDateType;
import com.ibm.form.nitro.service.reminders.IWorkingDays;
import com.ibm.form.nitro.service.reminders.RemData;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformBadArgException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Collection of static reminder helper methods.
 */
public class ReminderUtil {

  /**
   * Static helpers only; instances cannot be created.
   */
  private ReminderUtil() {};


  /**
   * Finds the reminder day for the current reminder cadence
   * 
   * @param pWorkingDays IWorkingDays instance that is passed in to the other ReminderUtil static
   *          methods.
   * @param pPrevRemDay Last reminder day that was found for the previous cadence entry
   * @param pDueDay Due day (from the Reminder prop)
   * @param pCadence List of integers passed in Reminder JSON
   * @param pNonWorkDays Set of non working days defined in Reminder JSON
   * @param pCurCad Current cadence entry
   * @param pPrevCad Last processed cadence entry
   * @return LocalDate for the current reminder
   */
  private static LocalDate obtainReminderDay(IWorkingDays pWorkingDays, LocalDate pPrevRemDay,
      LocalDate pDueDay, List<Integer> pCadence, Set<DayOfWeek> pNonWorkDays, int pCurCad,
      int pPrevCad) {
    LocalDate curRemDay = null;
    if (pPrevRemDay == null) {
      // With no previous reminder day, pCurCad working days are counted back from the due day.
      curRemDay = pWorkingDays.minusDays(pDueDay, pCurCad, pNonWorkDays);
    } else {
      // Otherwise only the cadence difference is counted back from the previous reminder day.
      curRemDay = pWorkingDays.minusDays(pPrevRemDay, pCurCad - pPrevCad, pNonWorkDays);
    }
    return curRemDay;
  }

  /**
   * Creates a sorted set of the days reminders should be sent, based on the cadence and due day.
   * 
   * @param pDueDay Due day (from the Reminder prop).
   * @param pWorkingDays The days that are considered as working days (from Reminder prop)
   * @param pNonWorkDays The days that are considered as non-working days (from Reminder prop)
   * @param pCadence List of integers that represent the number of working days before the
   *          due date that reminders should be sent.
   * @return Sorted Set of reminder days.
   */
  public static SortedSet<LocalDate> obtainDueDayCadence(LocalDate pDueDay, IWorkingDays pWorkingDays,
      Set<DayOfWeek> pNonWorkDays, List<Integer> pCadence) {
    SortedSet<LocalDate> dueDayCadence = new TreeSet<LocalDate>();
    LocalDate curRemDay = null;
    LocalDate prevRemDay = null;
    int prevCad = -1;

    // prevRemDay and prevCad are never updated in this loop, so every entry is counted back from
    // the due day. The TreeSet sorts the days and merges duplicates, so cadence [1,3] and [3,1]
    // give the same set.
    for (int i = pCadence.size() - 1; i >= 0; --i) {
      curRemDay =
          obtainReminderDay(pWorkingDays, prevRemDay, pDueDay, pCadence, pNonWorkDays,
              (pCadence.get(i)).intValue(), prevCad);
      dueDayCadence.add(curRemDay);
    }
    return dueDayCadence;
  }

  /**
   * Finds the next pending reminder day.
   * <p>
   * Going through the sorted set of reminder days, the result is the first reminder day that either
   * <ul>
   * <li>is after today, or
   * <li>equals today while today is after the last reminder sent day,
   * </ul>
   * or today, if a reminder day that is already before today is still after the last reminder sent day.
   * <p>
   * Null is returned if there are no cadence entries, if no reminder day matches, or if the
   * result is after the last reminder day of the cadence.
   * <p>
   * It is the responsibility of the caller to state the set of working days and non-working days
   * that need to be used to calculate the reminder day.
   * 
   * @param pLastRemDay May be null. If null, indicates that no reminders have been sent yet. Cannot be later than
   *        today (it should be null or earlier)
   * @param pToday Indicates "today", since this method doesn't maintain it's own concept of today. Cannot be null.
   * @param pDueDay Due date of Reminder. Cannot be null.
   * @param pWorkingDays Set of working days to be used in calculation. These are needed to calculate the reminder date. Cannot be null.
   * @param pNonWorkDays Set of non-working dates to be used in the calculation. This is needed to calculate the reminder date. May be null.
   * @param pCadence List of pending reminder day cadences to be used in calculation. Cannot be null.
   * @return LocalDate, which represents a reminder day to send, which is a local date representation of the due day date time minus the cadence days
   *         minus the non-working days calculated backwards from this local date.
   */
  public static LocalDate findReminderDay(LocalDate pLastRemDay, LocalDate pToday, LocalDate pDueDay,
      IWorkingDays pWorkingDays, Set<DayOfWeek> pNonWorkDays, List<Integer> pCadence) {
    LocalDate resultRemDay = null;

    // Treat null as a "min", if last remind day is not specified
    LocalDate lastRemDay = Optional.ofNullable(pLastRemDay).orElse(LocalDate.MIN);
    
    // validate the input parameters
    validateForFindReminderDay(lastRemDay, pToday, pDueDay, pWorkingDays);

    // if there are no cadence values, we can finish now by returning the null result
    if (!pCadence.isEmpty()) { 
      // otherwise we calculate the reminder days from the cadence
      SortedSet<LocalDate> dueDayCadence = obtainDueDayCadence(pDueDay, pWorkingDays, pNonWorkDays, pCadence);
      
      // Finds the first remind day that is #1 after today, or
      // #2 equal to today but later than last remind day.
      for (LocalDate remDay : dueDayCadence) {
        // && binds tighter than ||. A day equal to today is taken only if nothing was sent today.
        if (pToday.isBefore(remDay) || pToday.equals(remDay) && pToday.isAfter(lastRemDay)) {
          resultRemDay = remDay;
          break;
        }
        // If the last remind day is before this already passed remind day,
        // a reminder is still pending, so return today as remindDay.
        if (lastRemDay.isBefore(remDay)) {
          resultRemDay = pToday;
          break;
        }
      }
      
      // Discard a result that is after the last remind day of the cadence
      if (resultRemDay != null && !dueDayCadence.isEmpty() && dueDayCadence.last().isBefore(resultRemDay)) {
        resultRemDay = null;
      }
    }

    return resultRemDay;
  }

  private static void validateForFindReminderDay(LocalDate pLastRemDay, LocalDate pToday,
      LocalDate pDueDay, IWorkingDays pWorkingDays) {
    
    // pToday is checked first because the last check below dereferences it.
    if (pToday == null) {
      throw new ServicesPlatformBadArgException(Messages.ReminderService_NON_CLF_TODAY_NONNULL);
    }
    
    if (pDueDay == null) {
      throw new ServicesPlatformBadArgException(Messages.ReminderService_NON_CLF_DUEDATE_NONNULL);
    }
    
    if (pWorkingDays == null) {
      throw new ServicesPlatformBadArgException(Messages.ReminderService_NON_CLF_WORKINGDAY_NONNULL);
    }
    
    
    // the last remind day must not be in the future
    if (pLastRemDay.isAfter(pToday)) {
      throw new ServicesPlatformBadArgException(Messages.ReminderService_NON_CLF_LRS_NOT_FUTURE_DATE, new Object[]{pLastRemDay, pToday});
    }
  }

  /**
   * Builds a map of lists of IReminderRef objects organized by next check time. This allows for all
   * of the reminders with the same next check time to be tracked individually without having to
   * iterate through the entire list each time.
   * 
   * @param pRemRefs IReminderRef objects that will be converted into a map by
   *          next check time
   * @return Map from next check time to the IReminderRef objects having that next check time
   * @throws ServicesPlatformBadArgException if any IReminderRef within the collection has a null NCT
   */
  public static Map<Instant, List<IReminderRef>> constructNCTMap(List<IReminderRef> pRemRefs)
      throws ServicesPlatformBadArgException {
    // A null list gives an empty map. Within each key, refs keep their input order.
    Map<Instant, List<IReminderRef>> retMap = new HashMap<Instant, List<IReminderRef>>();

    if (pRemRefs != null) {
      for (IReminderRef remRef : pRemRefs) {
        Date nextCheckTime = remRef.getNextCheckTime();
        if (nextCheckTime == null) {
          // The first null next check time aborts the whole call; nothing partial is returned.
          throw new ServicesPlatformBadArgException(Messages.ReminderService_NON_CLF_NCT_NONNULL);
        }

        // Keys are Instants, so Dates at the same millisecond share one list.
        Instant nct = nextCheckTime.toInstant();

        List<IReminderRef> intrRemRefs = retMap.get(nct);
        if (intrRemRefs == null) {
          intrRemRefs = new ArrayList<IReminderRef>();
          retMap.put(nct, intrRemRefs);
        }
        intrRemRefs.add(remRef);
      }
    }

    return retMap;
  }

  ////////// Meta data /////////////////

  public static ZonedDateTime getDueDateTime(String pMetaDueDate) {
    // Throws DateTimeParseException if the text does not match DUEDATEWITHTZ, the same formatter
    // putDueDate writes with.
    return ZonedDateTime.parse(pMetaDueDate, IRemindersSettings.DUEDATEWITHTZ);
  }

  public static void fillMetaData(RemData pRemData, IReminderRef pRemRef) {
    pRemRef.setMetaDueDateType(pRemData.getDueDateType().value());
    putDueDate(pRemRef, pRemData.getDueDay(), pRemData.getTimeOfDay(), pRemData.getZoneId());
    pRemRef.setMetaWorkingDays(pRemData.getWorkingDays().value());
    // The field name is written only for FIELD_VALUE; for other types any stored field name is
    // left unchanged.
    if (pRemData.getDueDateType() == DueDateType.FIELD_VALUE) {
      pRemRef.setMetaFieldName(pRemData.getDueDateRaw());
    }
  }

  public static void putDueDate(IReminderRef pRemRef, LocalDate pDueDay, LocalTime pTod,
      ZoneId pZoneId) {
    // ZonedDateTime.of moves a local time in a DST gap forward by the gap length, so the stored
    // time can differ from pTod.
    pRemRef.setMetaDueDate(ZonedDateTime.of(pDueDay, pTod, pZoneId).format(
        IRemindersSettings.DUEDATEWITHTZ));
  }
}
