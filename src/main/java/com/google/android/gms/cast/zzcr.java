/*
 * Builds a zzdg request that carries one int and optional JSON. When run, it checks the int
 * through a RemoteMediaPlayer accessor, then either finishes at once or passes the int as a
 * one-element array to the player's zzb.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.cast.internal.zzw;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class zzcr extends zzdg {
    final JSONObject zzb;
    final RemoteMediaPlayer zzc;
    final int zza;

    zzcr(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, int i, JSONObject json) {
        super(remoteMediaPlayer, googleApiClient);
        this.zzc = remoteMediaPlayer;
        this.zza = i;
        this.zzb = json;
    }

    @Override // com.google.android.gms.cast.zzdg
    protected final void zza(zzw client) throws zzal {
        // When the check returns -1, the request ends here with a Status of code 0, and zzF is
        // never called.
        if (RemoteMediaPlayer.access$4300(this.zzc, this.zza) == -1) {
            Status status = new Status(0);
            setResult(new zzdf(this, status));
            return;
        }
        this.zzc.zzb.zzF(zzb(), new int[]{this.zza}, this.zzb);
    }
}
