package com.raltania.tablo.viewmodel.engineonboarding;

/**
 * <p>
 *     An enum to describe the state associated with a Channel's
 *     recording disk state. Each of these values correspond to a completely independent state,
 *     and do not imply progression or ordering. For example, DiskState.READY does not imply that either
 *     NO_LARGE_DISK_FOUND or HAS_LARGE_EXTERNAL are ready, or are in any way precursors to READY.
 * </p>
 */
public enum DiskState {

    /** The connected Channel is incapable of storing recordings, thus having state NOT_APPLICABLE is a fixed case **/
    NOT_APPLICABLE,

    /** The user has a single small disk attached, or no disk, which means recording is not available **/
    NO_LARGE_DISK_FOUND,

    /** The user has a large external disk which can be mounted **/
    HAS_LARGE_EXTERNAL,

    /**
     * The user has two disks attached, and the large one is the active recording drive.
     * Alternatively, the device may come with a large disk as root. This is an ideal configuration.
     */
    READY,

}
