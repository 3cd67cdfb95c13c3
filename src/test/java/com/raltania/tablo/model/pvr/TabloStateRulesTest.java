/*
 * Checks one TabloState transition rule: a FirmwareTooOldForUpdate state, built with an arbitrary
 * ID, version 2.2.16 and the first TabloType constant, must accept a move to Closing.
 */
package com.raltania.tablo.model.pvr;

import static org.junit.Assert.assertTrue;

import com.raltania.tablo.model.objects.server.ServerVersion;

import org.junit.Test;

/** The recorder connection's state rules: a recorder too old to update can still be closed (disconnect). */
public class TabloStateRulesTest {

    @Test
    public void aRecorderTooOldToUpdateCanBeClosed() {
        TabloState tooOld = new TabloState.FirmwareTooOldForUpdate("SID", new ServerVersion(2, 2, 16), TabloType.values()[0]);
        assertTrue(tooOld.validTransitionToState(new TabloState.Closing()));
    }
}
