/*
 * Holds the cloud DVR service state from the account JSON. The base class keeps the shared
 * selected and active flags, and a Details object adds the plan name, grace-period status and a
 * hard drive disconnect flag. The Deserializer first runs the base parseJson check on the service
 * object and then reads the details object. It reads the nested grace_period object only when
 * grace is true, and turns that object's start date and duration in seconds into a DateRange.
 */
package com.raltania.tablo.model.objects.account.services;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.dates.DateRange;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class CloudDVRServiceInfo extends ServiceInfo<CloudDVRServiceInfo.Details> {

    /**
     * Key that names this service in the account JSON; it is passed to parseJson so that its error
     * message names the service.
     */
    public static final String JSON_KEY = "cloud_dvr";

    public static final class Details {
        private final String mName;
        private final boolean mIsInGracePeriod;
        /**
         * Absent whenever mIsInGracePeriod is false; the deserializer fills it only when grace is
         * true.
         */
        private final Optional<DateRange> mGracePeriod;
        private final boolean mRequiresHardDriveDisconnect;

        private Details(String name,
                        boolean isInGracePeriod,
                        Optional<DateRange> gracePeriod,
                        boolean requiresHardDriveDisconnect) {
            mName = name;
            mIsInGracePeriod = isInGracePeriod;
            mGracePeriod = gracePeriod;
            mRequiresHardDriveDisconnect = requiresHardDriveDisconnect;
        }

        public String getName() {
            return mName;
        }

        public boolean isInGracePeriod() {
            return mIsInGracePeriod;
        }

        public Optional<DateRange> getGracePeriod() {
            return mGracePeriod;
        }

        public boolean requiresHardDriveDisconnect() {
            return mRequiresHardDriveDisconnect;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Details details = (Details) o;

            // Compares all four fields, and hashCode below combines the same four, so equal
            // Details always hash alike.
            if (mIsInGracePeriod != details.mIsInGracePeriod) return false;
            if (mRequiresHardDriveDisconnect != details.mRequiresHardDriveDisconnect) return false;
            if (!mName.equals(details.mName)) return false;
            return mGracePeriod.equals(details.mGracePeriod);

        }

        @Override
        public int hashCode() {
            // mName must be non-null here and in equals, because its methods are called directly.
            int result = mName.hashCode();
            result = 31 * result + (mIsInGracePeriod ? 1 : 0);
            result = 31 * result + mGracePeriod.hashCode();
            result = 31 * result + (mRequiresHardDriveDisconnect ? 1 : 0);
            return result;
        }
    }


    public CloudDVRServiceInfo(boolean selected,
                               boolean active,
                               Details details) {
        super(selected, active, details);
    }

    public static final class Deserializer implements JsonDeserializer<CloudDVRServiceInfo> {

        public static final CloudDVRServiceInfo.Deserializer INSTANCE = new CloudDVRServiceInfo.Deserializer();

        @Override
        public CloudDVRServiceInfo deserialize(JsonElement json,
                                               Type typeOfT,
                                               JsonDeserializationContext context) throws JsonParseException {
            AccountServiceJson basicJson = parseJson(context, JSON_KEY, json.getAsJsonObject());
            // A missing details key leaves null, and a non-object value cannot be read as an
            // object, so either one fails at this point.
            JsonObject detailsElement = basicJson.details.getAsJsonObject();

            // Parse the shared stuff of the details
            String name =
                    APIParser.deserializeV1(context, detailsElement.get("name"), String.class);
            // These values are unboxed into primitives, so each field must deserialize to a
            // non-null Boolean.
            boolean requiresHardDriveDisconnect =
                    APIParser.deserializeV1(context, detailsElement.get("requires_harddrive_disconnect"),
                                            Boolean.class);
            boolean inGracePeriod =
                    APIParser.deserializeV1(context, detailsElement.get("grace"), Boolean.class);

            Optional<DateRange> gracePeriod = Optional.absent();

            if (inGracePeriod) {
                // Reassigned to the nested grace_period object, so the start_date and duration
                // reads below come from there and not from the top-level details.
                detailsElement = detailsElement.get("grace_period").getAsJsonObject();

                Date gracePeriodStart =
                        APIParser.deserializeV1(context, detailsElement.get("start_date"), Date.class);
                Long gracePeriodDurationInSeconds =
                        APIParser.deserializeV1(context, detailsElement.get("duration"), Long.class);

                // The duration arrives in seconds: 604800 seconds becomes 604800000 ms, which is
                // then passed as the offset from the start date.
                long gracePeriodDurationInMillis = TimeUnit.SECONDS.toMillis(gracePeriodDurationInSeconds);
                gracePeriod = Optional.of(DateRange.createWithOffsetFrom(gracePeriodStart, gracePeriodDurationInMillis));
            }

            // Outside the grace period, the grace period Optional stays absent.
            return new CloudDVRServiceInfo(basicJson.selected,
                                           basicJson.active,
                                           new Details(name,
                                                       inGracePeriod,
                                                       gracePeriod,
                                                       requiresHardDriveDisconnect));
        }
    }

}
