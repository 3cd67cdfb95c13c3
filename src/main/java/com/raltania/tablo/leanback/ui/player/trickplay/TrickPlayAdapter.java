/*
 * Feeds a RecyclerView with the frames of one Bif and binds each position to that frame's
 * timestamp and bitmap. setBif swaps the source, dispatches a frame-by-frame diff against the
 * previous Bif and then opens the new one. The lookup methods require hasValidBif, so they work
 * only once the Bif is open and has frames. openBif and closeBif let the owner manage the Bif's
 * open state around the adapter.
 */
package com.raltania.tablo.leanback.ui.player.trickplay;

import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.ui.player.bif.Bif;

import timber.log.Timber;

/**
 * RecyclerView.Adapter that supplies a RecyclerView with frames from a BiF.
 */
public final class TrickPlayAdapter extends RecyclerView.Adapter<TrickFrameViewHolder> {

    private Bif mBif;

    public void setBif(Bif bif) {
        Bif previousBif = mBif;

        mBif = bif;

        // The diff runs before openBif, so it compares the two Bifs in whatever open state they
        // have at this point, and a null side counts as zero frames.
        DiffUtil.DiffResult bifDiff = calculateDiff(previousBif, mBif);
        bifDiff.dispatchUpdatesTo(this);

        openBif();
    }

    public boolean hasValidBif() {
        return mBif != null && mBif.isOpen() && mBif.getFrameCount() > 0;
    }

    public void closeBif() {
        if (mBif != null) {
            mBif.close();
        }
    }

    public void openBif() {
        try {
            if (mBif != null && !mBif.isOpen()) {
                mBif.open();
            }
        } catch (Exception e) {
            Timber.e(e, "openBif: Failed to open BIF.", e);
        }
    }

    public int frameIndexForTimestamp(long positionMillis) {
        if (!hasValidBif()) {
            throw new IllegalStateException("Bif is not ready and open");
        }

        Bif.Frame frame = mBif.getFrameForTimestamp(positionMillis);
        // The index is the frame's position in the frame list, found by an equality search, so it
        // lines up with the adapter positions bound in onBindViewHolder.
        return mBif.getFrameList().indexOf(frame);
    }

    public Bif.Frame frameForIndex(int index) {
        if (!hasValidBif()) {
            throw new IllegalStateException("Bif is not ready and open");
        }

        return mBif.getFrameAt(index);
    }

    public Bif.Frame frameForTimestamp(long positionMillis) {
        return frameForIndex(frameIndexForTimestamp(positionMillis));
    }

    private static DiffUtil.DiffResult calculateDiff(Bif previousList, Bif nextList) {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return previousList != null ? previousList.getFrameCount() : 0;
            }

            @Override
            public int getNewListSize() {
                return nextList != null ? nextList.getFrameCount() : 0;
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // This is reached only when both sizes are non-zero, so neither Bif is null here.
                Bif.Frame oldFrame = previousList.getFrameAt(oldItemPosition);
                Bif.Frame newFrame = nextList.getFrameAt(newItemPosition);
                return oldFrame.equals(newFrame);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return areItemsTheSame(oldItemPosition, newItemPosition);
            }
        });
    }

    @Override
    public TrickFrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrickFrameViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(TrickFrameViewHolder holder, int position) {
        // mBif is non-null here, since getItemCount returns zero without one and then no position
        // is bound.
        Bif.Frame frame = mBif.getFrameAt(position);
        TrickFrameView frameView = holder.getView();
        frameView.setTimestamp(frame.getTimestamp());
        frameView.setBitmap(mBif.getBitmapForFrame(frame));
    }

    @Override
    public int getItemCount() {
        return mBif != null ? mBif.getFrameCount() : 0;
    }
}
