/*
 * Holds a Tablo's account data parsed from JSON: the enabled services, the subscription state, an
 * optional offered subscription and registration info. The nested Deserializer builds it in one
 * pass, reading the service entries, then the state, the offer and the registration block, and the
 * getters return what it was given. State is a closed set of four subclasses, so callers test it
 * with the is methods and then cast to read subtype data such as the trial period.
 */
package com.raltania.tablo.model.objects.account;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.objects.account.offers.SubscriptionOffer;
import com.raltania.tablo.model.objects.account.services.CloudDVRServiceInfo;
import com.raltania.tablo.model.objects.account.services.GuideDataServiceInfo;
import com.raltania.tablo.model.objects.account.services.ServiceInfo;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Deprecated
public final class AccountServiceInfo implements ResourceType {

    /**
     * When built by the Deserializer, holds at most one entry per service key, guide data first,
     * then cloud DVR; the list passed in is stored as is.
     */
    private final List<ServiceInfo> mAccountServices;

    private final State mSubscriptionState;

    private final Optional<SubscriptionOffer> mOfferedOption;

    private final RegistrationInfo mRegistrationInfo;

    public AccountServiceInfo(
      List<ServiceInfo> accountServices, State subscriptionState, Optional<SubscriptionOffer> offeredOption,
      RegistrationInfo registrationInfo) {
        mAccountServices = accountServices;
        mSubscriptionState = subscriptionState;
        mOfferedOption = offeredOption;
        mRegistrationInfo = registrationInfo;
    }

    /**
     * Return the service info of the Account Service of the specified type, or absent if no such Account Service
     * exists.
     */
    public <T extends ServiceInfo> Optional<T> getAccountService(Class<T> type) {
        // Matches on exact runtime class, so a subclass of the requested type is not found; the
        // first match wins, and absent is returned when nothing matches, including on an empty
        // list.
        ServiceInfo accountService = null;
        for (ServiceInfo serviceInfo : mAccountServices) {
            if (serviceInfo.getClass().equals(type)) {
                accountService = serviceInfo;
                break;
            }
        }
        // The unchecked cast holds because the match above guarantees the class equals T.
        return Optional.fromNullable((T) accountService);
    }

    public List<ServiceInfo> getAccountServices() {
        return mAccountServices;
    }

    public State getSubscriptionState() {
        return mSubscriptionState;
    }

    public Optional<SubscriptionOffer> getOfferedOption() {
        return mOfferedOption;
    }

    public RegistrationInfo getRegistrationInfo() {
        return mRegistrationInfo;
    }

    @Override
    public ResourcePath getPath() {
        // The path is the same constant for every instance, whatever its contents.
        return ResourcePath.ACCOUNT_INFO;
    }

    /**
     * There are four different states a user can be in, and a set of information that is included in scenarios of each
     * state.
     */
    public static abstract class State {

        /**
         * The private constructor means only classes nested in this file can extend State, so
         * Pending, Subscribed, Trial and Expired are the only states.
         */
        private State() {
            // Does nothing.
        }

        public boolean isPending() {
            return this instanceof Pending;
        }

        public boolean isSubscribed() {
            return this instanceof Subscribed;
        }

        public boolean isTrial() {
            return this instanceof Trial;
        }

        public boolean isExpired() {
            return this instanceof Expired;
        }

        /**
         * Unchecked cast to whatever type the caller expects, e.g. Trial trial = state.cast(); a
         * wrong target type fails with ClassCastException at the assignment, so check with an is
         * method first.
         */
        public <T extends State> T cast() {
            return (T) this;
        }

        public static final class Pending extends State {
            public Pending() {

            }
        }

        public static final class Subscribed extends State {
            public Subscribed() {

            }
        }

        public static final class Trial extends State {

            /**
             * The date and time when the user's trial started, and the duration of the trial.
             */
            private final DateRange mTrialPeriod;

            public Trial(DateRange trialPeriod) {
                mTrialPeriod = trialPeriod;
            }

            public DateRange getTrialPeriod() {
                return mTrialPeriod;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                if (!super.equals(o)) {
                    return false;
                }

                final Trial trial = (Trial) o;

                return mTrialPeriod.equals(trial.mTrialPeriod);
            }

            @Override
            public int hashCode() {
                int result = super.hashCode();
                result = 31 * result + mTrialPeriod.hashCode();
                return result;
            }
        }

        public static final class Expired extends State {
            public Expired() {
            }
        }
    }

    /**
     * A Gson Deserializer for AccountServiceInfo
     */
    public static final class Deserializer implements JsonDeserializer<AccountServiceInfo> {

        /**
         * The deserializer keeps no fields, so this one shared instance can serve every call.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public AccountServiceInfo deserialize(
          JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject accountServiceJson = json.getAsJsonObject();

            // Retrieve the service info.
            JsonObject servicesJson = accountServiceJson.get("services").getAsJsonObject();
            List<ServiceInfo> accountServices = Lists.newArrayList();
            // Both service keys must be present in the services object, since a missing key
            // returns null here; an explicit JSON null means the service is not enabled and is
            // skipped.
            JsonElement guideDataJson = servicesJson.get("guide_data");
            if (!guideDataJson.isJsonNull()) {
                ServiceInfo guideDataServiceInfo = APIParser.deserializeV1(
                  context, guideDataJson, classForServiceKey("guide_data"));
                accountServices.add(guideDataServiceInfo);
            }
            JsonElement cloudDVRJson = servicesJson.get("cloud_dvr");
            if (!cloudDVRJson.isJsonNull()) {
                ServiceInfo cloudDVRServiceInfo = APIParser.deserializeV1(
                  context, cloudDVRJson, classForServiceKey("cloud_dvr"));
                accountServices.add(cloudDVRServiceInfo);
            }

            // An unrecognized state string throws IllegalArgumentException, which aborts the whole
            // deserialization.
            State subscriptionState = parseState(context, accountServiceJson);

            // offered_option is read as an optional string; when present it is mapped through
            // SubscriptionOffer.fromJson, and absent stays absent because Optional.transform does
            // not call the function then.
            Optional<SubscriptionOffer> offeredOption =
              APIParser.deserializeOptional(context, accountServiceJson.get("offered_option"), String.class).transform(
                new Function<String, SubscriptionOffer>() {
                    @Override
                    public SubscriptionOffer apply(String input) {
                        return SubscriptionOffer.fromJson(input);
                    }
                });

            // The registration block is parsed as RegistrationInfo through APIParser.
            RegistrationInfo registrationInfo = APIParser.deserializeV1(
              context, accountServiceJson.get("registration"), RegistrationInfo.class);

            return new AccountServiceInfo(accountServices, subscriptionState, offeredOption, registrationInfo);
        }

        /**
         * Maps the state string to a State subtype; only trial reads extra data, from a trial
         * object holding start_date and duration.
         */
        private static State parseState(JsonDeserializationContext context, JsonObject accountServiceJson) {
            String state = accountServiceJson.get("state").getAsString();
            State subscriptionState;
            switch (state) {
                case "pending":
                    subscriptionState = new State.Pending();
                    break;
                case "subscribed":
                    subscriptionState = new State.Subscribed();
                    break;
                case "trial":
                    JsonObject trialJson = accountServiceJson.get("trial").getAsJsonObject();
                    Date trialStartDate = APIParser.deserializeV1(
                      context, trialJson.get("start_date"), Date.class);
                    // duration is in seconds and is converted to milliseconds, so 86400 seconds
                    // becomes an offset of 86400000 ms from start_date.
                    long trialDurationSeconds = APIParser.deserializeV1(
                      context, trialJson.get("duration"), Long.class);
                    DateRange trialPeriod = DateRange.createWithOffsetFrom(
                      trialStartDate, TimeUnit.SECONDS.toMillis(trialDurationSeconds));
                    subscriptionState = new State.Trial(trialPeriod);
                    break;
                case "expired":
                    subscriptionState = new State.Expired();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown subscription state: '" + state + "'");
            }
            return subscriptionState;
        }

        /**
         * Maps each service JSON key to the ServiceInfo class used to parse it; it is called only
         * with the two keys above, and any other key throws.
         */
        private static Class<? extends ServiceInfo> classForServiceKey(String serviceKey) {
            switch (serviceKey) {
                case "guide_data":
                    return GuideDataServiceInfo.class;
                case "cloud_dvr":
                    return CloudDVRServiceInfo.class;
                default:
                    throw new IllegalArgumentException("Unknown Account Service: '" + serviceKey + "'");
            }
        }
    }
}
