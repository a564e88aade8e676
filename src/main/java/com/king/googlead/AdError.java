/*
 * An immutable ad error record, filled in through its nested builder. The builder keeps the first
 * value given for the state, the type name and the code, and turns any later attempt to overwrite
 * one into an entry in an accumulated log string. Callers get a builder from newBuilder, call the
 * setters and addToErrorLog in any order, then call build, which adds one more log note if any
 * field is still at its default. clearBuilder puts every field back to its default so the same
 * builder can be reused.
 */
package com.king.googlead;

import com.king.adprovider.AdProvider;

public class AdError
{
    private final AdProvider.State mErrorState;
    private final String mErrorTypeName;
    private final int mErrorCode;
    private final String mErrorLog;

    public AdProvider.State getErrorState()
    {
        return mErrorState;
    }

    public String getErrorTypeName()
    {
        return mErrorTypeName;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getErrorLog()
    {
        return mErrorLog;
    }

    public static AdErrorBuilder newBuilder()
    {
        return new AdErrorBuilder();
    }

    private AdError(final AdErrorBuilder adErrorBuilder)
    {
        mErrorState = adErrorBuilder.mErrorState;
        mErrorTypeName = adErrorBuilder.mErrorTypeName;
        mErrorCode = adErrorBuilder.mErrorCode;
        mErrorLog = adErrorBuilder.mErrorLog;
    }

    public static class AdErrorBuilder
    {
        /**
         * Marks the code as unset. Because -1 is also an ordinary int, setErrorCode(-1) leaves the
         * code looking unset, and a later call then takes effect instead of being logged.
         */
        private final int DEFAULT_INVALID_CODE = -1;
        private AdProvider.State mErrorState = null;
        private String mErrorTypeName = "";
        private int mErrorCode = DEFAULT_INVALID_CODE;
        private String mErrorLog = "";

        private AdErrorBuilder()
        {
        }

        /**
         * The first non-null state wins; a null argument never counts as set, so the next call can
         * still take effect.
         */
        public AdErrorBuilder setErrorState(final AdProvider.State errorState)
        {
            if (mErrorState == null)
            {
                mErrorState = errorState;
            }
            else
            {
                addToErrorLog("setErrorStateError", "Multiple errors were fired. Trying to override error state " + mErrorState + " with " + errorState);
            }

            return this;
        }

        public AdErrorBuilder setErrorTypeName(final String errorTypeName)
        {
            if (mErrorTypeName.isEmpty())
            {
                mErrorTypeName = errorTypeName;
            }
            else
            {
                addToErrorLog("setErrorTypeNameError", "Multiple errors were fired. Trying to override error type name " + mErrorTypeName + " with " + errorTypeName);
            }

            return this;
        }

        /**
         * For example, setErrorCode(3) followed by setErrorCode(5) keeps 3 and appends "
         * setErrorCodeError: Multiple errors were fired. Trying to override error code 3 with 5;".
         */
        public AdErrorBuilder setErrorCode(final int errorCode)
        {
            if (mErrorCode == DEFAULT_INVALID_CODE)
            {
                mErrorCode = errorCode;
            }
            else
            {
                addToErrorLog("setErrorCodeError", "Multiple errors were fired. Trying to override error code " + mErrorCode + " with " + errorCode);
            }

            return this;
        }

        public AdErrorBuilder addToErrorLog(final String title, final String message)
        {
            // Each entry starts with a space and ends with ';', so the log is empty only while
            // nothing has been appended.
            mErrorLog += " " + title + ": " + message + ";";
            return this;
        }

        public AdErrorBuilder clearBuilder()
        {
            mErrorState = null;
            mErrorTypeName = "";
            mErrorCode = DEFAULT_INVALID_CODE;
            mErrorLog = "";
            return this;
        }

        /**
         * build does not reset the builder, so on reuse the earlier values stay and every setter
         * logs an override until clearBuilder is called.
         */
        public AdError build()
        {
            if (isInValidAdError())
            {
                addToErrorLog("InvalidAdError", "At least one of the AdError variables were zero or empty");
            }

            return new AdError(this);
        }


        /**
         * An empty log also counts as invalid, so an error with its state, name and code all set
         * but no log entry still gets the InvalidAdError note.
         */
        private boolean isInValidAdError()
        {
            return mErrorState == null || mErrorTypeName.isEmpty() ||
                   mErrorCode == DEFAULT_INVALID_CODE || mErrorLog.isEmpty();
        }

    }


}
