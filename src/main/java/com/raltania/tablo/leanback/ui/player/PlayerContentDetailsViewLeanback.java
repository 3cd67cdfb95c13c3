/*
 * Deprecated FrameLayout with no behaviour of its own: each of its four constructors passes
 * straight through to the matching FrameLayout constructor, so it can be inflated from XML or
 * built in code and acts like a plain FrameLayout.
 */
package com.raltania.tablo.leanback.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Deprecated
public final class PlayerContentDetailsViewLeanback extends FrameLayout
{
	public PlayerContentDetailsViewLeanback(@NonNull Context context)
	{
		super(context);
	}

	public PlayerContentDetailsViewLeanback(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PlayerContentDetailsViewLeanback(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public PlayerContentDetailsViewLeanback(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
