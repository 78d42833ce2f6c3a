/*
 * Holds the due date settings and reminder mails of one stage as plain get and set pairs. Nothing
 * is checked when a value is set. isEmpty looks only at the due date type, so an object whose
 * other fields are filled still counts as empty until that type is given.
 */
package com.ibm.form.nitro.service.reminders;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

/**
 * The reminder settings of one stage, read from the deployed application source, and the due day
 * worked out from them. Empty when the stage has no enabled reminders.
 */
public class RemData {

	/**
	 * The e-mail a reminder sends: recipients, subject and body, as given in the application source.
	 */
	public static class Content {
		/**
		 * Final and set once in the constructor, so a Content never changes after it is made.
		 */
		private final String mTo;
		private final String mSubject;
		private final String mBody;

		public Content(String pTo, String pSubject, String pBody) {
			mTo = pTo;
			mSubject = pSubject;
			mBody = pBody;
		}

		public String getTo() {
			return mTo;
		}

		public String getSubject() {
			return mSubject;
		}

		public String getBody() {
			return mBody;
		}
	}

	/**
	 * null means empty; setting it back to null makes isEmpty true again.
	 */
	private DueDateType mDueDateType;
	private String mDueDateRaw;
	/**
	 * Chooses whether the due day is counted in calendar days or in working days.
	 */
	private IWorkingDays mWorkingDays;
	private LocalTime mTimeOfDay;
	private ZoneId mZoneId;
	/**
	 * Stored as given and never recomputed here, so changing the raw value or the type leaves this
	 * day as it was.
	 */
	private LocalDate mDueDay;
	private Content mDueContent;
	private Content mPastDueContent;

	/**
	 * @return true when no reminder settings were filled in
	 */
	public boolean isEmpty() {
		return mDueDateType == null;
	}

	public DueDateType getDueDateType() {
		return mDueDateType;
	}

	public void setDueDateType(DueDateType pDueDateType) {
		mDueDateType = pDueDateType;
	}

	/**
	 * @return the due date value of the source: days, a date or a field name, by due date type
	 */
	public String getDueDateRaw() {
		return mDueDateRaw;
	}

	public void setDueDateRaw(String pDueDateRaw) {
		mDueDateRaw = pDueDateRaw;
	}

	public IWorkingDays getWorkingDays() {
		return mWorkingDays;
	}

	public void setWorkingDays(IWorkingDays pWorkingDays) {
		mWorkingDays = pWorkingDays;
	}

	public LocalTime getTimeOfDay() {
		return mTimeOfDay;
	}

	public void setTimeOfDay(LocalTime pTimeOfDay) {
		mTimeOfDay = pTimeOfDay;
	}

	public ZoneId getZoneId() {
		return mZoneId;
	}

	public void setZoneId(ZoneId pZoneId) {
		mZoneId = pZoneId;
	}

	public LocalDate getDueDay() {
		return mDueDay;
	}

	public void setDueDay(LocalDate pDueDay) {
		mDueDay = pDueDay;
	}

	public Content getDueContent() {
		return mDueContent;
	}

	public void setDueContent(Content pDueContent) {
		mDueContent = pDueContent;
	}

	public Content getPastDueContent() {
		return mPastDueContent;
	}

	public void setPastDueContent(Content pPastDueContent) {
		mPastDueContent = pPastDueContent;
	}
}
