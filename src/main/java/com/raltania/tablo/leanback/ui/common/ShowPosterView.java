/*
 * Displays a show poster image loaded with Glide over a text title, where the title is shown only
 * when there is no poster. setPosterURL chooses between loading the URL and clearing the image,
 * and each path first cancels any pending load on the image view. The Glide request manager is
 * created only outside the layout editor, and loads are cancelled when the view leaves the window.
 */
package com.raltania.tablo.leanback.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.ViewUtil;

import java.net.URI;
import java.net.URL;

/**
 * A view for displaying a show poster with associated title.
 */
public final class ShowPosterView extends FrameLayout
{

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_show_poster;
    private ImageView mPoster;
    private TextView mTitle;

    /**
     * Null in edit mode, because init creates it only when the view is not being rendered in the
     * layout editor.
     */
    private RequestManager mImageRequestManager;

    @SuppressWarnings("unused")
    public ShowPosterView(final Context context)
    {
        super(context);

        init();
    }

    @SuppressWarnings("unused")
    public ShowPosterView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    @SuppressWarnings("unused")
    public ShowPosterView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    @RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("unused")
    public ShowPosterView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init()
    {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mPoster = findViewById(R.id.posterImage);
        mTitle = findViewById(R.id.posterTitle);

        if (!isInEditMode())
        {
            mImageRequestManager = Glide.with(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (!isInEditMode())
        {
            cancelImageRequest();
        }
    }

    private void cancelImageRequest()
    {
        if (mImageRequestManager != null)
        {
            // Clearing by target cancels any in-flight request for the poster view, so a slower
            // earlier load does not land over a newer one.
            mImageRequestManager.clear(mPoster);
        }
    }

    /**
     * Display a given label under the image.
     *
     * @param title The text to display as the poster label.
     */
    public void setTitle(final String title)
    {
        mTitle.setText(title);
    }

    public void setPosterURL(final Optional<URL> posterUrl)
    {
        // An absent URL clears the image and reveals the title; a present one starts a load and
        // hides the title.
        if (!posterUrl.isPresent())
		{
			clearPoster();
		}
		else
        {
            setPoster(posterUrl.get());
        }
    }

    /*
        Clear the poster image and show the title in its place.
     */
    private void clearPoster()
    {
        cancelImageRequest();

        // Loading a null drawable through the same pipeline blanks the image with a cross-fade
        // rather than an abrupt change.
        mImageRequestManager
                .load((Drawable) null)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mPoster);

        ViewUtil.animateUpdateViewVisibility(mTitle, View.VISIBLE);
    }

    /*
        Load the poster from the given URL and hide the title.
     */
    private void setPoster(final URL posterUrl)
    {
        cancelImageRequest();

        if (mImageRequestManager != null)
        {
            // Round-trips the URL through URI.create, which throws IllegalArgumentException if the
            // text is not a valid URI, and passes the resulting string to Glide.
            final URI uri = URI.create(posterUrl.toString());

            mImageRequestManager
                    .load(uri.toString())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().error(R.drawable.leanback_drawable_show_poster_background_placeholder))
                    .into(mPoster);

            // The title is set to INVISIBLE rather than GONE, so it keeps its layout space. If the
            // load fails, the placeholder drawable given to error() appears in place of the
            // poster, and the title stays hidden.
            ViewUtil.animateUpdateViewVisibility(mTitle, View.INVISIBLE);
        }
    }
}
