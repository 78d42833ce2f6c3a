/*
 * Immutable IDbHelperResult holding one application's status, uid, id, name and label. All five
 * are set once in the constructor.
 */
package com.ibm.freedom.service.status;

import com.ibm.freedom.service.data.IDbHelperResult;

public class ApplicationStatusResult implements IDbHelperResult
{
 
  /**
   * All five arguments are Strings, so passing them in the wrong order still compiles.
   */
  public ApplicationStatusResult(String pStatus, String pUid, String pId, String pName, String pLabel)
  {
    mStatus = pStatus;
    mUid = pUid;
    mId = pId;
    mName = pName;
    mLabel = pLabel;
  }
  
  public String getLabel()
  {
    return mLabel;
  }

  public String getName()
  {
    return mName;
  }

  public String getStatus()
  {
    return mStatus;
  }

  public String getUid()
  {
    return mUid;
  }
  
  public String getId()
  {
    return mId;
  }
  
  private final String mStatus;
  private final String mUid;  
  private final String mId;  
  private final String mName;  
  private final String mLabel;  
  
}
