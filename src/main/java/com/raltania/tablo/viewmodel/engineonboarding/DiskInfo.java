package com.raltania.tablo.viewmodel.engineonboarding;

/**
 * Immutable snapshot of three disk-capacity flags. Instances compare equal only when all three
 * flags match, so it can serve as a value key or be compared to detect a change.
 */
public final class DiskInfo {

    private final boolean mHasCapaciousExternalDrive;
    private final boolean mHasCapaciousRoot;
    private final boolean mResidesOnCapaciousDrive;

    /**
     * Constructs a new instance of the DiskInfo class.
     * @param iHasCapaciousExternalDrive True if there is a large external drive available, false if not.
     * @param iHasCapaciousRoot True if there is a large internal disk available, false otherwise.
     * @param iResidesOnCapaciousDrive True if the Channel is installed on a large disk, false otherwise.
     */
    public DiskInfo(
            boolean iHasCapaciousExternalDrive,
            boolean iHasCapaciousRoot,
            boolean iResidesOnCapaciousDrive) {

        mHasCapaciousExternalDrive = iHasCapaciousExternalDrive;
        mHasCapaciousRoot = iHasCapaciousRoot;
        mResidesOnCapaciousDrive = iResidesOnCapaciousDrive;

    }

    public boolean hasCapaciousExternalDrive() {
        return mHasCapaciousExternalDrive;
    }

    public boolean hasCapaciousRoot() {
        return mHasCapaciousRoot;
    }

    public boolean residesOnCapaciousDrive() {
        return mResidesOnCapaciousDrive;
    }

    @Override
    public boolean equals(Object oX) {

        if (this == oX) return true;
        if (oX == null || getClass() != oX.getClass()) return false;

        DiskInfo oDiskInfo = (DiskInfo) oX;

        // Every field that takes part in equality must also feed hashCode, or equal instances
        // could hash differently.
        if (mHasCapaciousExternalDrive != oDiskInfo.mHasCapaciousExternalDrive) return false;
        if (mHasCapaciousRoot != oDiskInfo.mHasCapaciousRoot) return false;
        if (mResidesOnCapaciousDrive != oDiskInfo.mResidesOnCapaciousDrive) return false;

        return true;

    }

    @Override
    public int hashCode() {

        int pResult;

        // Each flag contributes 0 or 1 in base 31, so the eight combinations hash to distinct
        // values; all true gives 31*31 + 31 + 1 = 993.
        pResult = (mHasCapaciousExternalDrive ? 1 : 0);
        pResult = 31 * pResult + (mHasCapaciousRoot ? 1 : 0);
        pResult = 31 * pResult + (mResidesOnCapaciousDrive ? 1 : 0);

        return pResult;

    }

    @Override
    public String toString() {

        return "DiskInfo{" +
                "mHasCapaciousExternalDrive=" + mHasCapaciousExternalDrive +
                ", mHasCapaciousRoot=" + mHasCapaciousRoot +
                ", mResidesOnCapaciousDrive=" + mResidesOnCapaciousDrive +
                '}';

    }

}
