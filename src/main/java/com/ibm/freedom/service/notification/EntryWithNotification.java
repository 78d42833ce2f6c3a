/*
 * Holds the one e-mail address that is mailed to; the reader fills it through the one-argument
 * constructor, while the no-argument one leaves it null.
 */
package com.ibm.freedom.service.notification;

/**
 * Object used as RESTful body for an Atom Entry carrying a notification
 * e-mail address. Contains no function except a getter.
 */
public class EntryWithNotification
{
  private String mEmailAddress;

  public EntryWithNotification()
  {
  }

  public EntryWithNotification(String pEmailAddress)
  {
    mEmailAddress = pEmailAddress;
  }

  public String getEmailAddress()
  {
    return mEmailAddress;
  }
}
