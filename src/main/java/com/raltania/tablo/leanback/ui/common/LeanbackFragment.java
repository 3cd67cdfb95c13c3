package com.raltania.tablo.leanback.ui.common;

import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.FragmentUtil;

/**
 * Base fragment with typed argument lookups that wrap any failure in an IllegalArgumentException
 * naming the key.
 */
public abstract class LeanbackFragment extends Fragment
{
    @SuppressWarnings("unchecked")
	@NonNull
    public <T> T getSerializableArgument(@NonNull final String key)
    {
        // getArguments() doesn't support generics so we have to cast to the desired type anyway
        // throw an exception if the desired argument is missing.
        try
        {
            // Missing arguments throw a NullPointerException here, reported as a missing key; a
            // missing key in a present bundle returns null despite @NonNull.
            return (T) getArguments().getSerializable(key);
        }
        catch (final Exception e)
        {
            throw new IllegalArgumentException("Failed to get required argument: '" + key + "'", e);
        }
    }

    @SuppressWarnings("unchecked")
	@NonNull
    public <T> T getSerializableArgument(@NonNull final String key, @NonNull final T defaultValue)
    {
        // getArguments() doesn't support generics so we have to cast to the desired type anyway
        // return a default value if the desired argument is missing.
        try
        {
            // The default is returned only when the key is absent; a key stored with a null value
            // still returns null.
            if (getArguments() != null && getArguments().containsKey(key))
            {
                return (T) getArguments().getSerializable(key);
            }
            else
            {
                return defaultValue;
            }
        }
        catch (final Exception e)
        {
            // A wrong element type surfaces as ClassCastException where the caller assigns the
            // result, not inside this cast.
            throw new IllegalArgumentException("Failed to get required argument: '" + key + "'", e);
        }
    }

    @SuppressWarnings("unchecked")
	@NonNull
    public <T> T getParcelableArgument(@NonNull final String key)
    {
        // getArguments() doesn't support generics so we have to cast to the desired type anyway
        // throw an exception if the desired argument is missing.
        try
        {
            return (T) getArguments().getParcelable(key);
        }
        catch (final Exception e)
        {
            throw new IllegalArgumentException("Failed to get required argument: '" + key + "'", e);
        }
    }

    @SuppressWarnings("unchecked")
	@NonNull
    public <T> T getParcelableArgument(@NonNull final String key, @NonNull final T defaultValue)
    {
        // getArguments() doesn't support generics so we have to cast to the desired type anyway
        // return a default value if the desired argument is missing.
        try
        {
            if (getArguments() != null && getArguments().containsKey(key))
            {
                return (T) getArguments().getParcelable(key);
            }
            else
            {
                return defaultValue;
            }
        }
        catch (final Exception e)
        {
            throw new IllegalArgumentException("Failed to get required argument: '" + key + "'", e);
        }
    }

    public boolean getBooleanArgument(@NonNull final String key, final boolean defaultValue)
    {
        // return a default value if the desired argument is missing.
        try
        {
            if (getArguments() != null && getArguments().containsKey(key))
            {
                return getArguments().getBoolean(key);
            }
            else
            {
                return defaultValue;
            }
        }
        catch (final Exception e)
        {
            throw new IllegalArgumentException("Failed to get required argument: '" + key + "'", e);
        }
    }

    public void setKeepScreenOn(final boolean on)
    {
        if (on)
        {
            // Requires the fragment to be attached, since getActivity() is dereferenced directly.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnimationResId) 
    {
        final Fragment parent = getParentFragment();

        // Only applies on exit while a ContentFragmentLeanback parent is itself being removed;
        // otherwise default animations apply.
        if (!enter && parent instanceof ContentFragmentLeanback && parent.isRemoving())
        {
            /*
                While the parent content fragment is being removed, keep this sub-fragment fully
				visible for the length of the parent's animation.
     		*/
            final Animation disappearAnimation = new AlphaAnimation(1, 1);
            // Alpha 1 to 1 changes nothing visually; it only keeps this child drawn for the
            // parent's animation length, falling back to the resource duration.
            disappearAnimation.setDuration(FragmentUtil.getNextAnimationDuration(
                    parent, getResources().getInteger(R.integer.content_transaction_animation_duration)));

            return disappearAnimation;
        }
        else
        {
            return super.onCreateAnimation(transit, enter, nextAnimationResId);
        }
    }

}
