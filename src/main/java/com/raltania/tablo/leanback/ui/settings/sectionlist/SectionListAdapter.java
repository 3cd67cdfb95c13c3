/*
 * Adapts an ordered list of settings sections into RecyclerView rows, with one SectionView
 * subclass for each concrete section type. setSections swaps in the new list and lets DiffUtil
 * send the change notifications. getItemViewType maps each section's class to a ViewType ordinal,
 * and onCreateViewHolder maps that ordinal back to the matching view. Binding passes the section
 * to its view and keeps the returned Disposable, and recycling unbinds the view so its bindings
 * are disposed.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.AboutClientSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.AboutTabloSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.AccountSubscriptionSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.GeneralSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.GuideSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.PlaybackSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SchedulingSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SettingsSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.StorageSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SubscriptionSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.TabloConnectSection;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.List;

public final class SectionListAdapter
    extends RecyclerView.Adapter<SectionListAdapter.SectionViewHolder> {

  /**
   * Starts empty, so getItemCount is 0 before the first setSections call. The list passed in is
   * held as it is, not copied, so later changes made to it bypass the diff.
   */
  private List<SettingsSection<?>> mSections = Lists.newArrayList();

  /**
   * Collects the Disposable returned by each bind.
   */
  private CompositeDisposable mDisposable = new CompositeDisposable();

  public void setSections(List<SettingsSection<?>> sections) {
    List<SettingsSection<?>> previous = mSections;
    mSections = sections;

    // The old and new lists are compared before any notification is sent. For example, replacing
    // [General, Scheduling] with [General, Scheduling, Guide] reports one insertion at position 2.
    // A Scheduling section whose equals result differs reports a change instead, which binds that
    // row again.
    calculateDiff(previous, sections).dispatchUpdatesTo(this);
  }

  @Override
  public int getItemViewType(int position) {
    SettingsSection<?> section = mSections.get(position);
    // The instanceof checks run in this order and the first match wins; any other SettingsSection
    // throws. A new section type therefore needs a branch here, a ViewType constant and a case in
    // onCreateViewHolder.
    if (section instanceof SubscriptionSection) {
      return ViewType.SUBSCRIPTION.ordinal();
    } else if (section instanceof AccountSubscriptionSection) {
      return ViewType.ACCOUNT_SUBSCRIPTION.ordinal();
    } else if (section instanceof StorageSection) {
      return ViewType.STORAGE.ordinal();
    } else if (section instanceof GeneralSection) {
      return ViewType.GENERAL.ordinal();
    } else if (section instanceof TabloConnectSection) {
      return ViewType.TABLO_CONNECT.ordinal();
    } else if (section instanceof SchedulingSection) {
      return ViewType.SCHEDULING.ordinal();
    } else if (section instanceof GuideSection) {
      return ViewType.GUIDE.ordinal();
    } else if (section instanceof AboutClientSection) {
      return ViewType.ABOUT_CLIENT.ordinal();
    } else if (section instanceof AboutTabloSection) {
      return ViewType.ABOUT_TABLO.ordinal();
    } else if (section instanceof PlaybackSection) {
      return ViewType.PLAYBACK.ordinal();
    } else {
      throw new IllegalArgumentException("Unknown SettingsSection: " + section);
    }
  }

  private static DiffUtil.DiffResult calculateDiff(
      final List<SettingsSection<?>> previousList,
      final List<SettingsSection<?>> nextList) {
    // The trailing true turns on move detection, so a section that changes index is reported as a
    // move rather than a removal plus an insertion.
    return DiffUtil.calculateDiff(new DiffUtil.Callback() {
      @Override
      public int getOldListSize() {
        // A null list counts as empty for sizing.
        return previousList != null ? previousList.size() : 0;
      }

      @Override
      public int getNewListSize() {
        return nextList != null ? nextList.size() : 0;
      }

      @Override
      public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        SettingsSection<?> oldSection = previousList.get(oldItemPosition);
        SettingsSection<?> newSection = nextList.get(newItemPosition);
        // Identity is the concrete class alone, so a section keeps its row across updates even
        // when its data changes.
        return oldSection.getClass().equals(newSection.getClass());
      }

      @Override
      public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        SettingsSection<?> oldSection = previousList.get(oldItemPosition);
        SettingsSection<?> newSection = nextList.get(newItemPosition);
        // Relies on SettingsSection equals; a false result for a same-class pair sends a change
        // notification and rebinds the row.
        return oldSection.equals(newSection);
      }
    }, true);
  }

  @Override
  public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    //noinspection rawtypes
    SectionView sectionView;

    // viewType is the ordinal produced by getItemViewType, so values()[viewType] recovers the same
    // constant.
    switch (ViewType.values()[viewType]) {
      case SUBSCRIPTION:
        sectionView = new SubscriptionSectionView(parent.getContext());
        break;
      case ACCOUNT_SUBSCRIPTION:
        sectionView = new AccountSubscriptionSectionView(parent.getContext());
        break;
      case STORAGE:
        sectionView = new StorageSectionView(parent.getContext());
        break;
      case GENERAL:
        sectionView = new GeneralSectionView(parent.getContext());
        break;
      case TABLO_CONNECT:
        sectionView = new TabloConnectSectionView(parent.getContext());
        break;
      case SCHEDULING:
        sectionView = new SchedulingSectionView(parent.getContext());
        break;
      case GUIDE:
        sectionView = new GuideSectionView(parent.getContext());
        break;
      case PLAYBACK:
        sectionView = new PlaybackSectionView(parent.getContext());
        break;
      case ABOUT_CLIENT:
        sectionView = new AboutClientSectionView(parent.getContext());
        break;
      case ABOUT_TABLO:
        sectionView = new AboutSectionView(parent.getContext());
        break;
      default:
        throw new IllegalStateException("View type not yet implemented: " + viewType);
    }

    // Layout params come from the parent's layout manager, so parent must be a RecyclerView with
    // one set. The width fills the list, and the bottom margin spaces the sections, with the pixel
    // value truncated by the int cast (for example, 24.5 becomes 24).
    RecyclerView.LayoutParams params =
        ((RecyclerView) parent).getLayoutManager()
            .generateDefaultLayoutParams();
    params.width = RecyclerView.LayoutParams.MATCH_PARENT;
    params.bottomMargin =
        (int) parent.getContext().getResources().getDimension(R.dimen.settings_section_spacing);
    sectionView.setLayoutParams(params);

    return new SectionViewHolder(sectionView);
  }

  @Override
  public void onBindViewHolder(SectionViewHolder holder, int position) {
    SettingsSection<?> sectionViewData = mSections.get(position);

    //noinspection rawtypes
    SectionView sectionView = (SectionView) holder.itemView;
    // bindSection treats this as a rebind when the view still holds a Disposable from an earlier
    // bind, as happens when a change notification binds an unrecycled view again.
    mDisposable.add(sectionView.bindSection(sectionViewData));
  }

  @Override
  public void onViewRecycled(SectionViewHolder holder) {
    super.onViewRecycled(holder);

    //noinspection rawtypes
    SectionView sectionView = (SectionView) holder.itemView;
    // Unbinding disposes the view's bindings before the holder is reused, possibly for a different
    // section of the same type.
    sectionView.unbind();
  }

  @Override
  public int getItemCount() {
    return mSections.size();
  }

  public static final class SectionViewHolder extends RecyclerView.ViewHolder {

    public SectionViewHolder(View itemView) {
      super(itemView);
    }
  }

  /**
   * The constants are used only through ordinal(), so their declaration order defines the int view
   * types.
   */
  private enum ViewType {
    SUBSCRIPTION,
    ACCOUNT_SUBSCRIPTION,
    STORAGE,
    GENERAL,
    TABLO_CONNECT,
    SCHEDULING,
    GUIDE,
    PLAYBACK,
    ABOUT_CLIENT,
    ABOUT_TABLO,
  }
}
