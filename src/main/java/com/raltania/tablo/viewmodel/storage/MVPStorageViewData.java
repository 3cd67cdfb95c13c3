/*
 * Closed set of storage screen items: instruction steps with a title, detail and image id,
 * information blocks with a title and text, and action items with a type, title, detail and button
 * text. The private constructor means only the nested classes can extend it, so callers branch
 * with the is-checks or instanceof. Each item is an immutable value with field-wise equality, so
 * whole lists of items can be compared.
 */
package com.raltania.tablo.viewmodel.storage;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public abstract class MVPStorageViewData
{
    /**
     * Private, so no class outside this file can subclass it directly, and the item kinds stay
     * fixed at three.
     */
    private MVPStorageViewData()
    {

    }

    /**
     * An ActionItem returns false here and from isInformation, so it can only be told apart with
     * instanceof.
     */
    public boolean isInstructionStep()
    {
        return this instanceof InstructionStep;
    }

    public boolean isInformation()
    {
        return this instanceof Information;
    }

    public static final class InstructionStep extends MVPStorageViewData
    {
        private final Localizable mTitle;
        private final Localizable mDetail;
        private final int mImageId;

        public InstructionStep(final Localizable title, final Localizable detail, final int imageId)
        {
            mTitle = title;
            mDetail = detail;
            mImageId = imageId;
        }

        public Localizable getTitle()
        {
            return mTitle;
        }

        public Localizable getDetail()
        {
            return mDetail;
        }

        public int getImageId()
        {
            return mImageId;
        }

        /**
         * Equal only for the exact same class with equal image id, title and detail; a null title
         * or detail throws NullPointerException here.
         */
        @Override
        public boolean equals(final Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            final InstructionStep that = (InstructionStep)o;

            if (mImageId != that.mImageId)
            {
                return false;
            }
            if (!mTitle.equals(that.mTitle))
            {
                return false;
            }
            return mDetail.equals(that.mDetail);

        }

        /**
         * Hashes the same three fields that equals compares, so equal steps hash alike.
         */
        @Override
        public int hashCode()
        {
            return HashUtil.combine(mTitle.hashCode(), mDetail.hashCode(), mImageId);
        }
    }

    /**
     * Unlike InstructionStep this class is not final, but equals requires the exact same class, so
     * a subclass instance never equals a plain Information.
     */
    public static class Information extends MVPStorageViewData
    {
        private final LocalizedString mTitle;
        private final LocalizedString mInfoText;

        public Information(final LocalizedString title, final LocalizedString infoText)
        {
            mTitle = title;
            mInfoText = infoText;
        }

        /**
         * Returns the LocalizedString field widened to Localizable.
         */
        public Localizable getTitle()
        {
            return mTitle;
        }

        public LocalizedString getInfoText()
        {
            return mInfoText;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            final Information that = (Information)o;

            if (!mTitle.equals(that.mTitle))
            {
                return false;
            }
            return mInfoText.equals(that.mInfoText);

        }

        @Override
        public int hashCode()
        {
            return HashUtil.combine(mTitle.hashCode(), mInfoText.hashCode());
        }
    }

    /**
     * Item carrying an ActionType for the screen to react to, plus a title, detail and button
     * label.
     */
    public static class ActionItem extends MVPStorageViewData
    {
        public enum ActionType {
            LAUNCH_APP_SETTINGS,
            LAUNCH_STORAGE_SETTINGS,
        }

        private final ActionType mActionType;
        private final Localizable mTitle;
        private final Localizable mDetail;
        private final Localizable mButtonText;
        
        public ActionItem(final ActionType actionType, final Localizable title, final Localizable detail, final Localizable buttonText)
        {
            mActionType = actionType;
            mTitle = title;
            mDetail = detail;
            mButtonText = buttonText;
        }

        public ActionType getActionType()
        {
            return mActionType;
        }

        public Localizable getTitle()
        {
            return mTitle;
        }

        public Localizable getDetail()
        {
            return mDetail;
        }
        
        public Localizable getButtonText()
        {
            return mButtonText;
        }

        /**
         * Enum values compare by identity; the three texts must be non-null or this throws
         * NullPointerException.
         */
        @Override
        public boolean equals(final Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            final ActionItem that = (ActionItem)o;

            if (mActionType != that.mActionType)
            {
                return false;
            }
            if (!mTitle.equals(that.mTitle))
            {
                return false;
            }
            if (!mDetail.equals(that.mDetail))
            {
                return false;
            }
            return mButtonText.equals(that.mButtonText);

        }

        /**
         * Combines the hashes of all four fields that equals checks; a null field throws
         * NullPointerException.
         */
        @Override
        public int hashCode()
        {
            return HashUtil.combine(
                mActionType.hashCode(),
                mTitle.hashCode(),
                mDetail.hashCode(),
                mButtonText.hashCode()
            );
        }
    }
}
