/*
 * Models the connection lifecycle of a device as a closed set of state classes. The private
 * constructor limits subclasses to the nested ones, and the is* predicates test the concrete type.
 * validTransitionToState encodes which state may follow which. UpdateRequired and
 * FirmwareTooOldForUpdate carry the server id, version and type and compare by value. The other
 * four states have no fields and keep Object identity equality, so two separate Open instances are
 * not equal.
 */
package com.raltania.tablo.model.pvr;

import com.raltania.tablo.model.objects.server.ServerVersion;

public abstract class TabloState {

    /**
     * Being private, the constructor can be reached only from the nested classes, which makes the
     * branches in validTransitionToState exhaustive.
     */
    private TabloState() {
    }

    public boolean isOpening() {
        return this instanceof Opening;
    }

    public boolean isFirmwareTooOldForUpdate() {
        return this instanceof FirmwareTooOldForUpdate;
    }

    public boolean isUpdateRequired() {
        return this instanceof UpdateRequired;
    }

    public boolean isOpen() {
        return this instanceof Open;
    }

    public boolean isClosing() {
        return this instanceof Closing;
    }

    public boolean isClosed() {
        return this instanceof Closed;
    }

    /**
     * Allowed moves: Opening to UpdateRequired, FirmwareTooOldForUpdate, Open or Closing;
     * UpdateRequired to itself, Closing or Open; Open only to Closing; Closing only to Closed;
     * Closed only to Opening; FirmwareTooOldForUpdate only to Closing.
     */
    public boolean validTransitionToState(TabloState state) {
        // Every branch calls a method on the state argument, so passing null throws
        // NullPointerException. For example, Open to Opening returns false, and the path has to go
        // through Closing and Closed; Opening to Closed is also false and must pass through
        // Closing.
        if (this.isOpening()) {
            return state.isUpdateRequired() || state.isFirmwareTooOldForUpdate() || state.isOpen() || state.isClosing();
        } else if (this.isUpdateRequired()) {
            return state.isUpdateRequired() || state.isClosing() || state.isOpen();
        } else if (this.isOpen()) {
            return state.isClosing();
        } else if (this.isClosing()) {
            return state.isClosed();
        } else if (this.isClosed()) {
            return state.isOpening();
        } else if (this.isFirmwareTooOldForUpdate()) {
            return state.isClosing();
        } else {
            // Every nested state has a branch above, so this is not expected to be reached.
            throw new IllegalArgumentException("Unexpected state: " + this.getClass());
        }
    }

    /**
     * The state classes without fields carry no data and inherit Object equality, so callers
     * should compare them with the is* predicates.
     */
    public static final class Closed extends TabloState {
    }

    public static final class Closing extends TabloState {
    }

    public static final class Open extends TabloState {
    }

    public static final class UpdateRequired extends TabloState {

        private final String serverID;

        private final ServerVersion serverVersion;

        private final TabloType tabloType;

        public UpdateRequired(String serverID, ServerVersion serverVersion, TabloType tabloType) {
            this.serverID = serverID;
            this.serverVersion = serverVersion;
            this.tabloType = tabloType;
        }

        public String getServerID() {
            return this.serverID;
        }

        public ServerVersion getServerVersion() {
            return this.serverVersion;
        }

        public TabloType getTabloType() {
            return this.tabloType;
        }

        /**
         * The getClass check keeps an UpdateRequired from ever equalling a
         * FirmwareTooOldForUpdate, even when all three fields match. A null serverID or
         * serverVersion in this instance throws here.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                TabloState.UpdateRequired that = (TabloState.UpdateRequired) o;
                if (!this.serverID.equals(that.serverID)) {
                    return false;
                } else if (!this.serverVersion.equals(that.serverVersion)) {
                    return false;
                } else {
                    // TabloType is an enum, so reference comparison is exact and also handles a
                    // null tabloType on either side.
                    return this.tabloType == that.tabloType;
                }
            } else {
                return false;
            }
        }

        public int hashCode() {
            // Combines the three hashes as 31*(31*a+b)+c, where a, b and c are the serverID,
            // serverVersion and tabloType hashes; int overflow wraps silently. The fields are the
            // same ones equals compares, so equal states hash alike.
            int result = this.serverID.hashCode();
            result = 31 * result + this.serverVersion.hashCode();
            result = 31 * result + this.tabloType.hashCode();
            return result;
        }
    }

    /**
     * Has the same fields and value semantics as UpdateRequired but is a distinct class, and
     * validTransitionToState allows only Closing to follow it.
     */
    public static final class FirmwareTooOldForUpdate extends TabloState {

        private final String serverID;

        private final ServerVersion serverVersion;

        private final TabloType tabloType;

        public FirmwareTooOldForUpdate(String serverID, ServerVersion serverVersion, TabloType tabloType) {
            this.serverID = serverID;
            this.serverVersion = serverVersion;
            this.tabloType = tabloType;
        }

        public String getServerID() {
            return this.serverID;
        }

        public ServerVersion getServerVersion() {
            return this.serverVersion;
        }

        public TabloType getTabloType() {
            return this.tabloType;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                TabloState.FirmwareTooOldForUpdate that = (TabloState.FirmwareTooOldForUpdate) o;
                if (!this.serverID.equals(that.serverID)) {
                    return false;
                } else if (!this.serverVersion.equals(that.serverVersion)) {
                    return false;
                } else {
                    return this.tabloType == that.tabloType;
                }
            } else {
                return false;
            }
        }

        public int hashCode() {
            int result = this.serverID.hashCode();
            result = 31 * result + this.serverVersion.hashCode();
            result = 31 * result + this.tabloType.hashCode();
            return result;
        }
    }

    public static final class Opening extends TabloState {
    }
}
