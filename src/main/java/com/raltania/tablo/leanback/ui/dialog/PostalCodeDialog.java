/*
 * Dialog around a PostalCodeInputView that reports a submitted postal code to a listener, plus a
 * helper that wraps one shown dialog as an RxJava Maybe. Submitting calls the
 * PostalCodeDialogListener and dismisses the dialog. Cancelling from the input view calls the
 * stored cancel listener and dismisses the dialog. The cancel listener is tracked in a field so
 * that the input view's cancel can be forwarded to it by hand.
 */
package com.raltania.tablo.leanback.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.ui.location.PostalCodeInputView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;

public final class PostalCodeDialog extends LeanbackDialog
{
    /**
     * Set from inside the base constructor through the overridden setOnCancelListener, so it has
     * no initializer, which would otherwise overwrite that value after the base constructor
     * returns.
     */
    private DialogInterface.OnCancelListener mOnCancelListener;
    /**
     * Assigned by onCreateView during base construction and used right after in onViewCreated.
     */
    private PostalCodeInputView mView;
    private PostalCodeDialogListener mListener;

    public PostalCodeDialog( @NonNull Context context )
    {
        super( context );
    }

    public PostalCodeDialog( @NonNull Context context, boolean cancelable )
    {
        super( context, cancelable );
    }

    public PostalCodeDialog( @NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener )
    {
        super( context, cancelable, cancelListener );
        mOnCancelListener = cancelListener;
    }

    @Override
    public void setOnCancelListener( @Nullable OnCancelListener onCancelListener )
    {
        super.setOnCancelListener( onCancelListener );
        mOnCancelListener = onCancelListener;
    }

    @Override
    protected View onCreateView( LayoutInflater inflater )
    {
        mView = new PostalCodeInputView( inflater.getContext() );
        return mView;
    }

    @Override
    protected void onViewCreated( View view )
    {
        super.onViewCreated( view );

        mView.setListener( new PostalCodeInputView.PostalCodeInputViewListener()
        {
            @Override
            public void onSubmit( String postalCode )
            {
                // mListener is read when the user submits, not when the view is created, so
                // setListener may be called after construction.
                if ( mListener != null )
                {
                    mListener.onPostalCodeEntered( postalCode );
                }

                dismiss();
            }

            @Override
            public void onCancel()
            {
                if ( mOnCancelListener != null )
                {
                    mOnCancelListener.onCancel( PostalCodeDialog.this );
                }

                dismiss();
            }
        } );
    }

    public void setListener( PostalCodeDialogListener listener )
    {
        mListener = listener;
    }

    public static Maybe<String> subscribePostalCodeInput( final Context context )
    {
        // Each subscription builds and shows a new dialog: a submitted code ends the Maybe with
        // that value, and cancelling ends it empty through onComplete.
        return Maybe
                .<String>create( emitter -> {
                    PostalCodeDialog dialog =
                            new PostalCodeDialog( context, true,
                                    new OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel( DialogInterface dialog )
                                        {
                                            emitter.onComplete();
                                        }
                                    } );
                    dialog.setListener( new PostalCodeDialogListener()
                    {
                        @Override
                        public void onPostalCodeEntered( String postalCode )
                        {
                            emitter.onSuccess( postalCode );
                            emitter.onComplete();
                        }
                    } );
                    dialog.show();
                } )
                .subscribeOn( AndroidSchedulers.mainThread() );
    }

    public interface PostalCodeDialogListener
    {
        void onPostalCodeEntered( String postalCode );
    }
}
