/*
 * Holds one drive's capacity, storage limit, app usage and free space in megabytes, as an
 * immutable value. The constructor rejects negative values and capacity below app usage. Other
 * usage is derived from the rest.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive;

/**
 * Represents the storage layout for a single drive.
 */
public class HardDriveUsageInfo {
  private final long mCapacityMB;
  private final long mLimitMB;
  private final long mAppUsageMB;
  private final long mFreeMB;

  public HardDriveUsageInfo(long capacityMB, long limitMB, long appUsageMB, long freeMB) {
    // Checks run in order and the first failing one throws; free space plus app usage is not
    // checked against capacity.
    if (capacityMB < 0) {
      throw new IllegalArgumentException("capacity must be >= 0. " +
          reportValues(capacityMB, limitMB, appUsageMB, freeMB));
    } else if (limitMB < 0) {
      throw new IllegalArgumentException("limit must be >= 0. limitMB = " +
          reportValues(capacityMB, limitMB, appUsageMB, freeMB));
    } else if (appUsageMB < 0) {
      throw new IllegalArgumentException("appUsage must be >= 0. appUsageMB = " +
          reportValues(capacityMB, limitMB, appUsageMB, freeMB));
    } else if (freeMB < 0) {
      throw new IllegalArgumentException("free must be >= 0. free = " +
          reportValues(capacityMB, limitMB, appUsageMB, freeMB));
    } else if (capacityMB < appUsageMB) {
      throw new IllegalArgumentException("capacityMB must be >= appUsageMB. capacityMB = " +
          reportValues(capacityMB, limitMB, appUsageMB, freeMB));
    }

    mCapacityMB = capacityMB;
    mLimitMB = limitMB;
    mAppUsageMB = appUsageMB;
    mFreeMB = freeMB;
  }

  /**
   * Appends all four values to each error message, for example "[ capacity: 1000, limit: 600,
   * usage: 250, free: 400 ]".
   */
  private static String reportValues(long capacityMB, long limitMB, long appUsageMB, long freeMB) {
    return "[ capacity: " + capacityMB + ", limit: " + limitMB + ", usage: " + appUsageMB + ", free: " + freeMB + " ]";
  }

  public long getCapacityMB() {
    return mCapacityMB;
  }

  public long getLimitMB() {
    return mLimitMB;
  }

  public long getAppUsageMB() {
    return mAppUsageMB;
  }

  /**
   * Capacity 1000, free 400 and app usage 250 give 350. The result is negative when free plus app
   * usage exceeds capacity.
   */
  public long getOtherUsageMB() {
    return mCapacityMB - (mFreeMB + mAppUsageMB);
  }

  public long getFreeMB() {
    return mFreeMB;
  }

  @Override
  public String toString() {
    return "HardDriveUsageInfo{" +
        "mCapacityMB=" + mCapacityMB +
        ", mLimitMB=" + mLimitMB +
        ", mAppUsageMB=" + mAppUsageMB +
        ", mFreeMB=" + mFreeMB +
        '}';
  }
}
