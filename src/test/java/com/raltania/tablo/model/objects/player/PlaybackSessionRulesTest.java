/*
 * Checks how PlaybackSession reads its keepalive from the recorder's JSON and builds its path from
 * the token.
 */
package com.raltania.tablo.model.objects.player;

import static org.junit.Assert.assertEquals;

import com.raltania.tablo.model.api.APIParser;

import org.junit.Test;

/** How often the player renews a live session: the session's keepalive (or keepalive_interval) seconds. */
public class PlaybackSessionRulesTest {

    private static long keepAliveMs(String extra) {
        // extra is appended before the closing brace, so it must be empty or start with a comma.
        PlaybackSession session = APIParser.fromJson("{\"token\": \"t1\", \"playlist_url\": \"http://127.0.0.1/stream/t1/playlist.m3u8\","
                + " \"expires\": \"2026-12-14T05:00:00Z\", \"bif_url_hd\": null" + extra + "}", PlaybackSession.class);
        // The path comes from the token, "t1" here.
        assertEquals("/player/sessions/t1", session.getPath().getPath());
        return session.getKeepAliveIntervalMs();
    }

    @Test
    public void keepaliveWinsOverKeepaliveIntervalAndNeitherGivesZero() {
        assertEquals(60_000L, keepAliveMs(", \"keepalive\": 60, \"keepalive_interval\": 30"));
        assertEquals(30_000L, keepAliveMs(", \"keepalive_interval\": 30"));
        // Fractional seconds are kept: 1.5 s becomes 1500 ms.
        assertEquals(1_500L, keepAliveMs(", \"keepalive\": 1.5"));
        assertEquals(0L, keepAliveMs(""));
    }
}
