/*
 * Builds a zzdg request that carries an int, a long and optional JSON. When run, it checks the int
 * through a RemoteMediaPlayer accessor and, unless that returns -1, forwards the int and long to
 * zzE on the player's zzb.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.cast.internal.zzw;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class zzcs extends zzdg {
    final JSONObject zzc;
    final int zza;
    final RemoteMediaPlayer zzd;
    final long zzb;

    zzcs(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, int i, long j, JSONObject json) {
        super(remoteMediaPlayer, googleApiClient);
        this.zzd = remoteMediaPlayer;
        this.zza = i;
        this.zzb = j;
        this.zzc = json;
    }

    @Override // com.google.android.gms.cast.zzdg
    protected final void zza(zzw client) throws zzal {
        if (RemoteMediaPlayer.access$4300(this.zzd, this.zza) == -1) {
            Status status = new Status(0);
            setResult(new zzdf(this, status));
            return;
        }
        // Besides zzb()'s value, the int, the long and the JSON, zzE gets fixed null, 0, false and
        // null arguments.
        this.zzd.zzb.zzE(zzb(), this.zza, this.zzb, null, 0, false, null, this.zzc);
    }
}
