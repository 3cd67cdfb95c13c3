/*
 * Implements the zzak callback interface for one RemoteMediaPlayer. Four of its callbacks each
 * forward to a different RemoteMediaPlayer accessor with the held player. The other seven, which
 * receive a media error, int arrays or queue items, do nothing.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzak;

final class zzcp implements zzak {
    /**
     * Player passed along by every forwarding callback; it is set once in the constructor and
     * never changed.
     */
    final RemoteMediaPlayer zza;

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zza() {
        RemoteMediaPlayer.access$3400(zza);
    }

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zzb() {
        RemoteMediaPlayer.access$3700(zza);
    }

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zzc() {
        RemoteMediaPlayer.access$3800(zza);
    }

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zzd() {
        RemoteMediaPlayer.access$4000(zza);
    }

    /**
     * This callback and all the ones after it ignore their arguments, so these events cause no
     * reaction in the player.
     */
    @Override // com.google.android.gms.cast.internal.zzak
    public final void zze() {
    }

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zzf(MediaError mediaError) {
    }

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zzg(int[] values) {
    }

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zzh(int[] values, int i) {
    }

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zzi(int[] values) {
    }

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zzj(int[] values) {
    }

    @Override // com.google.android.gms.cast.internal.zzak
    public final void zzk(MediaQueueItem[] items) {
    }

    zzcp(RemoteMediaPlayer remoteMediaPlayer) {
        this.zza = remoteMediaPlayer;
    }
}
