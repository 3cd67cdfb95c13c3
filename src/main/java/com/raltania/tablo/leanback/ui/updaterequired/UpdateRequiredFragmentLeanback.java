/*
 * Shows a screen saying the Tablo needs a firmware update, with a device picture, an
 * HTML-formatted subtitle and a close button. onCreateView inflates the layout, and onViewCreated
 * looks up the views and fills the subtitle. onStart then focuses the close button and creates the
 * bindings, which onStop disposes, so subscriptions live only while the fragment is started. The
 * close button runs the deselect action of the injected TabloManagerViewModel. The picture follows
 * the state stream of a TabloViewModel obtained from TabloViewModelProviders.
 */
package com.raltania.tablo.leanback.ui.updaterequired;

import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.common.HtmlCompat;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.tablo.TabloDeviceImage;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

/**
 * Screen shown when the Tablo requires a firmware update
 */
public class UpdateRequiredFragmentLeanback extends LeanbackFragment
{
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_fragment_update_required;

    private ImageView mDeviceImage;
    private TextView mSubtitle;
    private StyledButton mCloseButton;
    /**
     * Holds the composite returned by setupBindings between onStart and onStop, and is null
     * outside that span.
     */
    private Disposable mDisposable;

    /**
     * Looked up through TabloViewModelProviders in onCreate, unlike the injected field below.
     */
    private TabloViewModel mViewModel;

    @Inject
    TabloManagerViewModel mTabloManagerViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Injection comes first so mTabloManagerViewModel is filled before the fragment goes any
        // further through its lifecycle.
        LeanbackInjection.get().inject(this);

        super.onCreate(savedInstanceState);

        mViewModel = TabloViewModelProviders.of(this).get(TabloViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(LAYOUT_RESOURCE_ID, container, false);
    }

    /**
     * Initialize view elements
     *
     * @param view               the view
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        //Initialize view objects
        mDeviceImage = view.findViewById(R.id.deviceImage);
        mSubtitle = view.findViewById(R.id.subtitle);
        mCloseButton = view.findViewById(R.id.closeButton);

        // The string resource is parsed as HTML so that any markup in it shows as styled text
        // rather than literal tags.
        Spanned subTitleSpannedText = HtmlCompat.fromHtml(getString(R.string.update_required_subtitle));
        mSubtitle.setText(subTitleSpannedText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Focus is requested on every start, so the D-pad lands on the close button each time the
        // screen comes back to the foreground.
        mCloseButton.requestFocus();

        // setup bindings when screen is active
        mDisposable = setupBindings();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Clearing the field after disposing marks that no bindings are live until the next
        // onStart.
        if (mDisposable != null)
        {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Creates bindings between UI elements and models
     *
     * @return a disposable
     */
    private Disposable setupBindings()
    {
        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindCloseButton());
        disposable.add(bindDeviceImage());

        return disposable;
    }

    private Disposable bindCloseButton()
    {
        // The returned Disposable joins the composite, so disposing it in onStop ends this click
        // binding.
        return VMActions.bindClickAction0(mTabloManagerViewModel.getDeselectTabloAction(), mCloseButton);
    }

    private Disposable bindDeviceImage()
    {
        return mViewModel.subscribeState()
                .filter(state -> state.isUpdateRequired() || state.isFirmwareTooOldForUpdate())
                .map(state -> {
                    // After the filter, any state that is not UpdateRequired is treated as
                    // FirmwareTooOldForUpdate, and both yield the Tablo type used for the image
                    // lookup.
                    if (state instanceof TabloViewModel.State.UpdateRequired)
                    {
                        return ((TabloViewModel.State.UpdateRequired) state).getTabloType();
                    }
                    else
                    {
                        return ((TabloViewModel.State.FirmwareTooOldForUpdate) state).getTabloType();
                    }
                })
                .map(TabloDeviceImage::imageResourceForTablo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Integer>()
                {
                    @Override
                    public void onNext(@NonNull Integer imageResourceId)
                    {
                        mDeviceImage.setImageResource(imageResourceId);
                    }
                });
    }
}
