/*
 * Abstract base for dialogs whose content view is supplied by a subclass. Construction calls
 * onCreateView, installs the returned view as the dialog content, sets the window animation style
 * and then calls onViewCreated.
 */
package com.raltania.tablo.leanback.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.R;

public abstract class LeanbackDialog
extends Dialog
{
    private static final int DEFAULT_THEME =
            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

    private View    mView;

    /**
     * Unlike the other constructors, this one does not pass DEFAULT_THEME, so the dialog takes the
     * theme that Dialog picks for the context.
     */
    public LeanbackDialog( @NonNull Context context )
    {
        super( context );
        init();
    }

    public LeanbackDialog( @NonNull Context context, boolean cancelable )
    {
        super( context, DEFAULT_THEME );
        setCancelable( cancelable );
        init();
    }

    public LeanbackDialog( @NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener )
    {
        super( context, DEFAULT_THEME );
        setCancelable( cancelable );
        setOnCancelListener( cancelListener );
        init();
    }

    /**
     * Runs inside the base constructor, so both hooks execute before any subclass constructor body
     * or field initializer; a subclass field assigned in a hook must have no initializer, or it
     * would be reset afterwards.
     */
    private void init()
    {
        final LayoutInflater inflater = LayoutInflater.from( getContext() );
        mView = onCreateView( inflater );

        setContentView( mView );
        getWindow()
                .getAttributes()
                .windowAnimations = R.style.LeanbackDialogAnimation;

        onViewCreated( mView );
    }

    protected abstract View onCreateView( LayoutInflater inflater );

    protected void onViewCreated( View view )
    {

    }
}
