/*
 * Registers this phone for push notifications with an Amazon SNS platform endpoint and subscribes
 * that endpoint to a per-country topic, filtered by the paired device models and the app language.
 * It also builds JSON request bodies and locale strings that other parts of the app use. The
 * public entry points first check the notification channel, then make the SNS calls on new
 * background threads; when notifications are off, they remove the stored subscription and/or
 * endpoint instead. The device token, endpoint ARN, subscription ARN, last filter policy and last
 * country all live in DataStore, so each step reads what an earlier one saved. registerToken must
 * therefore run before a subscribe, which uses the stored endpoint ARN.
 */
package com.zennolor.audioconnect.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.logging.LogFactory;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.CommonUtil;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usually reached through getInstance, which keeps one lazily created instance for the process,
 * although the constructor is also public.
 */
public class TroubleAwsManager {

    /**
     * Identity pool from which the Cognito provider obtains the credentials used by every SNS
     * client built here; debugLogAwsInfo also writes it to the log.
     */
    private static final String IDENTITY_POOL_ID = "ap-northeast-1:YOUR_IDENTITY_POOL_ID";

    // aws endpoint
    private static final String ENDPOINT = "https://sns.ap-northeast-1.amazonaws.com";

    // aws sns platform applications
    private static final String APPLICATION_ARN = "arn:aws:sns:ap-northeast-1:YOUR_AWS_ACCOUNT_ID:app/GCM/YOUR_PLATFORM_APPLICATION";

    // aws sns topic
    private static final String TOPIC_ARN = "arn:aws:sns:ap-northeast-1:YOUR_AWS_ACCOUNT_ID:YOUR_TOPIC_PREFIX-%sTopic";

    /**
     * Created on the first call to getCredentialsProvider and reused afterwards, so all SNS
     * clients in this class share one Cognito credentials cache.
     */
    private CognitoCachingCredentialsProvider mCredentialsProvider;

    private static TroubleAwsManager instance;

    /**
     * LogFactory.setLevel is static, so building any instance turns off AWS SDK logging for the
     * whole process, not just for this object.
     */
    public TroubleAwsManager() {
        // AWS のログを飛ばさないようにする
        LogFactory.setLevel(LogFactory.Level.OFF);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static TroubleAwsManager getInstance() {
        if (instance == null) {
            instance = new TroubleAwsManager();
        }
        return instance;
    }

    /**
     * Runs one of two sequences on a new thread, chosen by the channel check. If notifications are
     * enabled, it drops the old subscription when the locale country changed, ensures the SNS
     * endpoint exists and is current, then subscribes to the current country's topic if any device
     * is paired. If they are disabled, it unsubscribes and deletes the endpoint. For example, with
     * "JP" stored and the phone now in "US", it unsubscribes from the JP topic, stores "US", then
     * subscribes the endpoint to the US topic.
     */
    public void registrationRequest() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registrationRequest");

        if (getNotificationsChannelStatus(MyApplication.getAppContext())) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registrationRequest: isNotificationsEnabled true");
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    String dataStoreCountry = new DataStore(MyApplication.getAppContext()).getPhoneCountry();
                    String phoneCountry = Locale.getDefault().getCountry();
                    if (!dataStoreCountry.equals(phoneCountry)) {
                        // An empty stored country means no country was recorded before, so there
                        // is no earlier subscription to remove.
                        if (!dataStoreCountry.isEmpty()) {
                            // Unsubscribing also clears the stored filter policy, so
                            // subscribeToTopic below cannot mistake an unchanged policy for an
                            // existing subscription and skip subscribing to the new country's
                            // topic.
                            deleteSubscriptionArn();
                        }
                        new DataStore(MyApplication.getAppContext()).setPhoneCountry(phoneCountry);
                    }
                    // Runs before subscribing because subscribeToTopic reads the endpoint ARN that
                    // registerToken stores when it creates an endpoint.
                    registerToken();
                    // With no paired devices, nothing is subscribed here and any existing
                    // subscription is left in place.
                    if (DeviceManager.getInstance().getPairingBluetoothDeviceCount() != 0) {
                        String topicArn = getTopicArnCountry();
                        subscribeToTopic(topicArn);
                    }
                }
            })).start();
        } else {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registrationRequest: isNotificationsEnabled false");
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // The subscription goes first, then the endpoint; each delete returns at once
                    // when its ARN is not stored, so this is harmless when nothing was ever
                    // registered.
                    deleteSubscriptionArn();
                    deleteAppEndpointArn();
                }
            })).start();
        }
    }

    /**
     * Subscribes the endpoint to a topic chosen by the caller, after making sure the endpoint is
     * current. Unlike subscribeToTopic, it neither compares nor stores the filter policy or
     * subscription ARN. The change detection and deleteSubscriptionArn therefore do not track this
     * subscription. When notifications are disabled, it only logs.
     */
    public void selectSubscriptionRequest(final String topicArn) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " selectSubscriptionRequest: " + topicArn);
        if (getNotificationsChannelStatus(MyApplication.getAppContext())) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " selectSubscriptionRequest: isNotificationsEnabled true");
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    registerToken();
                    selectSubscribeToTopic(topicArn);
                }
            })).start();
        } else {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " selectSubscriptionRequest: isNotificationsEnabled false");
        }
    }

    /**
     * Builds the Cognito provider on first use, for the same region as the SNS endpoint, and
     * returns the cached one after that.
     */
    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getCredentialsProvider");
        if (mCredentialsProvider == null) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getCredentialsProvider mCredentialsProvider null");
            mCredentialsProvider = new CognitoCachingCredentialsProvider(
                    MyApplication.getAppContext(),
                    IDENTITY_POOL_ID,
                    Regions.AP_NORTHEAST_1);
        }

        return mCredentialsProvider;
    }

    /**
     * Below API 26 the answer is the app-wide notifications switch. From API 26 on, that value is
     * replaced by whether this app's trouble-notification channel has any importance other than
     * NONE. The channel must already have been created, because the result of
     * getNotificationChannel is dereferenced directly.
     */
    private boolean getNotificationsChannelStatus(Context context) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getNotificationsChannelStatus");
        boolean isNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = null;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mChannel = notificationManager.getNotificationChannel(context.getString(R.string.okomari_notification_channel_id));
            // Overwrites the app-level result, so on API 26+ only the channel's importance
            // decides.
            isNotificationsEnabled = false;
            if (mChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                isNotificationsEnabled = true;
            }
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getNotificationsChannelStatus return = " + isNotificationsEnabled);
        return isNotificationsEnabled;
    }

    /**
     * Keeps the SNS platform endpoint in step with the stored device token. With no token, it does
     * nothing. With a stored endpoint ARN, it reads the endpoint's attributes and rewrites them
     * only if the token differs or the endpoint is not enabled. With no stored ARN, or one SNS no
     * longer knows, it creates or reuses an endpoint and then writes the attributes. Every failure
     * is caught and logged, so callers' threads carry on, and the stored ARN is left for the next
     * attempt.
     */
    private void registerToken() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registerToken");
        try {
            CognitoCachingCredentialsProvider credentialsProvider = getCredentialsProvider();
            AmazonSNSClient client = new AmazonSNSClient(credentialsProvider);
            client.setEndpoint(ENDPOINT);
            boolean updateNeeded = false;
            boolean createNeeded = true;
            String token = new DataStore(MyApplication.getAppContext()).getDeviceToken();
            // The token is saved by registerTokenAndEndpoint from Firebase, so until that has
            // succeeded this method has nothing to register.
            if (token.isEmpty()) {
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registerToken: token empty");

            } else {
                String endpointArn = new DataStore(MyApplication.getAppContext()).getAppEndpointArn();
                if (endpointArn.isEmpty()) {
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registerToken: No platform endpoint ARN is stored");
                } else {
                    /*
                     * Look up the platform endpoint and make sure the data in it is current, even if it's
                     * not changed here.
                     */
                    try {
                        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registerToken: endpointArn = " + endpointArn);
                        GetEndpointAttributesResult geaResult = client
                                .getEndpointAttributes(new GetEndpointAttributesRequest()
                                        .withEndpointArn(endpointArn));

                        // Example: the endpoint holds Token "abc" and Enabled "true" while the
                        // stored token is "abd", so updateNeeded is true. If Token or Enabled is
                        // missing from the attributes, get returns null, and the resulting
                        // exception ends the method through the outer catch.
                        updateNeeded = !geaResult.getAttributes().get(AppAttribute.Token.name())
                                .equals(token)
                                || !geaResult.getAttributes().get(AppAttribute.Enabled.name())
                                .equalsIgnoreCase("true");

                        // Reached only when the lookup succeeded. With no stored ARN, or after
                        // NotFoundException, createNeeded stays true, and the create path then
                        // sets updateNeeded so an endpoint SNS already held is enabled again.
                        createNeeded = false;

                    } catch (NotFoundException nfe) {
                        // We had a stored ARN, but the platform endpoint associated with it
                        // disappeared.
                        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registerToken: NotFoundException = " + nfe.getMessage());
                        debugLogAwsInfo(this.getClass().getSimpleName());
                    }
                }

                if (createNeeded) {
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registerToken: createNeeded = " + createNeeded);
                    // createAppEndpointArn also stores the new ARN and clears the stored filter
                    // policy before returning.
                    endpointArn = createAppEndpointArn(client, token);
                    updateNeeded = true;
                }

                if (updateNeeded) {
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registerToken: updateNeeded = " + updateNeeded);
                    // Writes both Token and Enabled="true" in one call, which covers both the
                    // changed-token case and the disabled-endpoint case.
                    setAppEndpointAttribute(client, token, endpointArn);
                }
            }
        } catch (Exception e) {
            // SNS, network and credential failures, plus the rethrown InvalidParameterException
            // from createAppEndpointArn, all end here; DataStore keeps whatever it held before the
            // failing step.
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " registerToken: Exception = " + e.getMessage());
            debugLogAwsInfo(this.getClass().getSimpleName());
        }
    }

    /**
     * When notifications are on and either the token or the endpoint ARN is blank after trimming,
     * it asks Firebase for the token, stores it, and runs registerToken on a new thread. The
     * completion listener runs on the main thread by default, which is why the network work is
     * moved off it. When both values are present, nothing happens. When notifications are off,
     * only the endpoint is deleted; the subscription is kept.
     */
    public void registerTokenAndEndpoint(Context context, String endpointArn) {
        DataStore dataStore = new DataStore(context);
        String phoneCountry = Locale.getDefault().getCountry();
        String phoneLanguage = Locale.getDefault().getLanguage();
        if (getNotificationsChannelStatus(MyApplication.getAppContext())) {
            if (CommonUtil.isEmptyTrim(dataStore.getDeviceToken()) || CommonUtil.isEmptyTrim(dataStore.getAppEndpointArn())) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                // On failure or a null token, nothing is stored, so the blank
                                // value makes the next call try again.
                                if (task.isSuccessful() && task.getResult() != null) {
                                    dataStore.setDeviceToken(task.getResult());
                                    (new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            registerToken();
                                        }
                                    })).start();
                                }
                            }
                        });
            }
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteAppEndpointArn();
                }
            })).start();
        }
    }

    /**
     * Creates an SNS endpoint for the token under the platform application and stores its ARN. If
     * SNS refuses because an endpoint with the same token already exists, the ARN is taken from
     * the error text and that endpoint is reused. Any other InvalidParameterException is rethrown,
     * and no ARN is stored. Other exceptions from createPlatformEndpoint propagate unchanged to
     * registerToken's catch.
     */
    private String createAppEndpointArn(AmazonSNSClient client, final String token) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " createAppEndpointArn token = " + token);
        String endpointArn;
        try {
            CreatePlatformEndpointResult createResult = client
                    .createPlatformEndpoint(new CreatePlatformEndpointRequest()
                            .withPlatformApplicationArn(APPLICATION_ARN)
                            .withToken(token));

            endpointArn = createResult.getEndpointArn();

        } catch (InvalidParameterException ipe) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " createAppEndpointArn: InvalidParameterException = " + ipe.getMessage());
            debugLogAwsInfo(this.getClass().getSimpleName());
            String message = ipe.getErrorMessage();
            // matches() must cover the whole message, hence the leading and trailing .*. The
            // capture [^ ]+ stops at the first space, so group 1 is only the ARN, and [Tt] accepts
            // either capitalization of token. Example: "...Endpoint arn:aws:sns:x already exists
            // with the same Token..." gives "arn:aws:sns:x".
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                    "with the same [Tt]oken.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // The platform endpoint already exists for this token.
                // Just use the existing platform endpoint.
                endpointArn = m.group(1);
            } else {
                // Rethrow the exception
                throw ipe;
            }
        }

        // Saved before returning so that subscribeToTopic and deleteAppEndpointArn, which read the
        // ARN from DataStore, see this endpoint.
        new DataStore(MyApplication.getAppContext()).setAppEndpointArn(endpointArn);
        // The stored policy belonged to the previous endpoint, so it is cleared and the next
        // subscribeToTopic call subscribes this endpoint.
        new DataStore(MyApplication.getAppContext()).setFilterPolicy("");

        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " createAppEndpointArn endpointArn = " + endpointArn);
        return endpointArn;
    }

    /**
     * Sets only the Token and Enabled attributes of the endpoint, leaving its other attributes
     * untouched.
     */
    private void setAppEndpointAttribute(AmazonSNSClient client, final String token, String endpointArn) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setAppEndpointAttribute: token = " + token);
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setAppEndpointAttribute: endpointArn = " + endpointArn);

        Map<String, String> attribs = new HashMap<>();
        attribs.put(AppAttribute.Token.name(), token);
        attribs.put(AppAttribute.Enabled.name(), "true");
        client.setEndpointAttributes(new SetEndpointAttributesRequest()
                .withEndpointArn(endpointArn)
                .withAttributes(attribs));
    }

    /**
     * Subscribes the stored endpoint to the topic with the current filter policy, but only when
     * that policy differs from the one stored after the last success. The new subscription ARN and
     * policy are stored only after both SNS calls succeed, so a failure leaves the old policy and
     * the next call tries again. An empty stored policy fails to parse in jsonCompar, which
     * compares as different, so the first call, and any call after the policy was cleared,
     * subscribes.
     */
    private void subscribeToTopic(String topicArn) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " subscribeToTopic: topicArn = " + topicArn);

        String subscriptionArn;

        String oldFilterPolicy = new DataStore(MyApplication.getAppContext()).getFilterPolicy();
        String filterPolicy = getFilterPolicyJSONString();
        // Because the compared strings keep array order, re-pairing the same models in a different
        // order counts as a change and leads to a new subscribe call.
        if (jsonCompar(oldFilterPolicy, filterPolicy)) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " subscribeToTopic: No change in filter policy");
        } else {
            try {
                CognitoCachingCredentialsProvider credentialsProvider = getCredentialsProvider();
                AmazonSNSClient client = new AmazonSNSClient(credentialsProvider);
                client.setEndpoint(ENDPOINT);

                subscriptionArn = createSubscribeArn(client, topicArn, new DataStore(MyApplication.getAppContext()).getAppEndpointArn());
                setSubscriptionAttribute(client, subscriptionArn, filterPolicy);

                new DataStore(MyApplication.getAppContext()).setSubscriptionArn(subscriptionArn);
                new DataStore(MyApplication.getAppContext()).setFilterPolicy(filterPolicy);
            } catch (Exception e) {
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " subscribeToTopic: Exception = " + e.getMessage());
                debugLogAwsInfo(this.getClass().getSimpleName());
            }
        }
    }


    /**
     * Makes the same two SNS calls as subscribeToTopic, but without the change check and without
     * saving the result; failures are only logged.
     */
    private void selectSubscribeToTopic(String topicArn) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " selectSubscribeToTopic: topicArn = " + topicArn);

        String subscriptionArn;

        try {
            CognitoCachingCredentialsProvider credentialsProvider = getCredentialsProvider();
            AmazonSNSClient client = new AmazonSNSClient(credentialsProvider);
            client.setEndpoint(ENDPOINT);

            subscriptionArn = createSubscribeArn(client, topicArn, new DataStore(MyApplication.getAppContext()).getAppEndpointArn());
            setSubscriptionAttribute(client, subscriptionArn, getFilterPolicyJSONString());

        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " selectSubscribeToTopic: Exception = " + e.getMessage());
            debugLogAwsInfo(this.getClass().getSimpleName());
        }
    }

    /**
     * The "application" protocol delivers to a mobile platform endpoint. The endpoint ARN is read
     * from DataStore by the caller, so registerToken must have stored one; any exception from
     * subscribe propagates to the caller's catch.
     */
    private String createSubscribeArn(AmazonSNSClient client, String topicArn, String endpointArn) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " createSubscribeArn: topicArn = " + topicArn + " endpointArn = " + endpointArn);
        SubscribeResult subscribeResult = client.subscribe(new SubscribeRequest(topicArn, "application", endpointArn));
        String subscriptionArn = subscribeResult.getSubscriptionArn();
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " createSubscribeArn: subscriptionArn = " + subscriptionArn);
        return subscriptionArn;
    }

    /**
     * Replaces the subscription's FilterPolicy with the given JSON. SNS then delivers only the
     * topic messages whose attributes match, for example a policy of the form
     * {"model":["X1"],"lang":[...]}.
     */
    private void setSubscriptionAttribute(AmazonSNSClient client, String subscriptionArn, String filterPolicy) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setSubscriptionAttribute: subscriptionArn = " + subscriptionArn);
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setSubscriptionAttribute: filterPolicy = " + filterPolicy);
        SetSubscriptionAttributesRequest request = new SetSubscriptionAttributesRequest();
        request.setSubscriptionArn(subscriptionArn);
        request.setAttributeName("FilterPolicy");
        request.setAttributeValue(filterPolicy);
        client.setSubscriptionAttributes(request);
    }

    /**
     * Deletes the stored endpoint and only then clears its ARN, so a failed delete keeps the ARN
     * for a later retry. The device token, subscription ARN and filter policy are not touched.
     */
    private void deleteAppEndpointArn() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " deleteAppEndpointArn");
        String endpointArn = new DataStore(MyApplication.getAppContext()).getAppEndpointArn();
        if (endpointArn.isEmpty()) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " deleteAppEndpointArn: No platform endpoint ARN is stored");
            return;
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " deleteAppEndpointArn: endpointArn = " + endpointArn);
        try {
            CognitoCachingCredentialsProvider credentialsProvider = getCredentialsProvider();
            AmazonSNSClient client = new AmazonSNSClient(credentialsProvider);
            client.setEndpoint(ENDPOINT);
            client.deleteEndpoint(new DeleteEndpointRequest()
                    .withEndpointArn(endpointArn));
            new DataStore(MyApplication.getAppContext()).setAppEndpointArn("");
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " deleteAppEndpointArn: Exception = " + e.getMessage());
            debugLogAwsInfo(this.getClass().getSimpleName());
        }
    }

    /**
     * Unsubscribes the stored subscription and, only after that succeeds, clears both its ARN and
     * the stored filter policy. The cleared policy makes the next subscribeToTopic call subscribe
     * again instead of reporting "no change".
     */
    private void deleteSubscriptionArn() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " deleteSubscriptionArn");
        String subscriptionArn = new DataStore(MyApplication.getAppContext()).getSubscriptionArn();
        if (subscriptionArn.isEmpty()) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " deleteSubscriptionArn: No subscription ARN is stored");
            return;
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " deleteSubscriptionArn: subscriptionArn = " + subscriptionArn);
        try {
            CognitoCachingCredentialsProvider credentialsProvider = getCredentialsProvider();
            AmazonSNSClient client = new AmazonSNSClient(credentialsProvider);
            client.setEndpoint(ENDPOINT);
            client.unsubscribe(new UnsubscribeRequest(subscriptionArn));
            new DataStore(MyApplication.getAppContext()).setSubscriptionArn("");
            new DataStore(MyApplication.getAppContext()).setFilterPolicy("");
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " deleteSubscriptionArn: Exception = " + e.getMessage());
            debugLogAwsInfo(this.getClass().getSimpleName());
        }
    }

    /**
     * Builds the filter policy {"model":[...],"lang":[one value]}. Paired devices whose Bluetooth
     * name maps to no model are skipped, and duplicates are removed keeping first-seen order. For
     * example, devices mapping to A, B and A give "model":["A","B"]. The lang value is
     * getAppLangCountry(). Any exception returns "", which jsonCompar treats as never equal.
     */
    private String getFilterPolicyJSONString() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getFilterPolicyJSONString");
        String strJSONObj = "";
        try {
            List<String> listModelName = new ArrayList<String>();
            // The ArrayList constructor copies the manager's list, so the loop runs over a
            // snapshot.
            ArrayList<BluetoothDeviceInfo> list = new ArrayList<>(DeviceManager.getInstance().getPairingBluetoothDevices());
            for (BluetoothDeviceInfo info : list) {
                Constants.DeviceModel deviceModel = Constants.getDeviceModelPana(info.getBluetoothDevice().getName());
                if (deviceModel != null) {
                    listModelName.add(deviceModel.getModelName());
                }
            }
            // LinkedHashSet drops repeats while keeping insertion order, so the same pairings in
            // the same order always produce the same string for jsonCompar.
            Set<String> listModelNameSet = new LinkedHashSet<String>(listModelName);
            listModelName = new ArrayList<>(listModelNameSet);

            List<String> listLange = new ArrayList<String>();
            JSONObject jsonObjParent = new JSONObject();
            JSONArray jsonOArrayModel = new JSONArray(listModelName);
            jsonObjParent.put(FilterPolicy.model.name(), jsonOArrayModel);
            listLange.clear();
            listLange.add(getAppLangCountry());
            JSONArray jsonOArrayLang = new JSONArray(listLange);
            jsonObjParent.put(FilterPolicy.lang.name(), jsonOArrayLang);

            strJSONObj = jsonObjParent.toString();
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getFilterPolicyJSONString: " + e.getLocalizedMessage());
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getFilterPolicyJSONString: return = " + strJSONObj);
        return strJSONObj;
    }

    /**
     * Fills the topic format with the default locale's country code, so "US" gives an ARN ending
     * in "-USTopic". Because of this, a locale change moves the phone to another topic, which
     * registrationRequest handles.
     */
    private String getTopicArnCountry() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getTopicArnCountry");
        String strTopicArn = String.format(TOPIC_ARN, Locale.getDefault().getCountry());
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getTopicArnCountry: return = " + strTopicArn);
        return strTopicArn;
    }

    /**
     * Builds the phone-information body. A null bdAddress is sent as "", osCd is OsCd.android's
     * code 1, and appLang comes from getAppLanguage. Returns "" if building the JSON throws.
     */
    public String getMobileInfoJSONString(String bdAddress) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getMobileInfoJSONString: bdAddress = " + bdAddress);
        String strJSONObj = "";
        try {
            JSONObject jsonObjParent = new JSONObject();
            jsonObjParent.put(TroubleAwsManager.MobileInfo.uuid.name(), new DataStore(MyApplication.getAppContext()).getUUID());
            if (bdAddress != null) {
                jsonObjParent.put(TroubleAwsManager.MobileInfo.bdAddress.name(), bdAddress);
            } else {
                jsonObjParent.put(TroubleAwsManager.MobileInfo.bdAddress.name(), "");
            }
            jsonObjParent.put(TroubleAwsManager.MobileInfo.appVersion.name(), "2.9.0");
            jsonObjParent.put(TroubleAwsManager.MobileInfo.osCd.name(), TroubleAwsManager.OsCd.android.getCd());
            jsonObjParent.put(TroubleAwsManager.MobileInfo.osVersion.name(), Build.VERSION.RELEASE);
            jsonObjParent.put(TroubleAwsManager.MobileInfo.countryCd.name(), Locale.getDefault().getCountry());
            jsonObjParent.put(TroubleAwsManager.MobileInfo.mobileLang.name(), Locale.getDefault().getLanguage());
            jsonObjParent.put(TroubleAwsManager.MobileInfo.appLang.name(), getAppLanguage());

            strJSONObj = jsonObjParent.toString();
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getMobileInfoJSONString: " + e.getLocalizedMessage());
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getMobileInfoJSONString: return = " + strJSONObj);
        return strJSONObj;
    }

    /**
     * Builds the device-information body. The firmware string is cut down to its last
     * whitespace-separated word, and a null bdAddress is sent as "". A null modelCd makes
     * org.json's put remove that key, so the key is absent rather than null. Returns "" on
     * failure.
     */
    public String getDeviceInfoJSONString(String bdAddress, String modelCd, String deviceVersion) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getDeviceInfoJSONString: bdAddress = " + bdAddress + " modelCd = " + modelCd + " deviceVersion = " + deviceVersion);
        String strJSONObj = "";
        try {
            String formattedVersion = formatDeviceVersion(deviceVersion);
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getDeviceInfoJSONString: formattedDeviceVersion = " + formattedVersion);

            JSONObject jsonObjParent = new JSONObject();
            jsonObjParent.put(TroubleAwsManager.DeviceInfo.uuid.name(), new DataStore(MyApplication.getAppContext()).getUUID());
            if (bdAddress != null) {
                jsonObjParent.put(TroubleAwsManager.DeviceInfo.bdAddress.name(), bdAddress);
            } else {
                jsonObjParent.put(TroubleAwsManager.DeviceInfo.bdAddress.name(), "");
            }
            jsonObjParent.put(TroubleAwsManager.DeviceInfo.modelCd.name(), modelCd);
            jsonObjParent.put(TroubleAwsManager.DeviceInfo.deviceVersion.name(), formattedVersion);

            strJSONObj = jsonObjParent.toString();
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getDeviceInfoJSONString: " + e.getLocalizedMessage());
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getDeviceInfoJSONString: return = " + strJSONObj);
        return strJSONObj;
    }

    /**
     * Builds the notice-list request from the locale country, app language, model code and the
     * given OS code. A null cd throws inside the try, so the result is "".
     */
    public String getNoticeListJSONString(String modelCd, TroubleAwsManager.OsCd cd) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getNoticeListJSONString: modelCd = " + modelCd);
        String strJSONObj = "";
        try {
            JSONObject jsonObjParent = new JSONObject();
            String countryCd = Locale.getDefault().getCountry();
            jsonObjParent.put(TroubleAwsManager.NoticeList.countryCd.name(), countryCd);
            jsonObjParent.put(TroubleAwsManager.NoticeList.appLang.name(), getAppLanguage());
            jsonObjParent.put(TroubleAwsManager.NoticeList.modelCd.name(), modelCd);
            jsonObjParent.put(TroubleAwsManager.NoticeList.osCd.name(), cd.getCd());

            strJSONObj = jsonObjParent.toString();
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getNoticeListJSONString: " + e.getLocalizedMessage());
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getNoticeListJSONString: return = " + strJSONObj);
        return strJSONObj;
    }

    /**
     * Parses both strings and compares their re-serialized forms, so spacing differences do not
     * matter but array order does. If either fails to parse, for example an empty stored policy,
     * the result is false.
     */
    public boolean jsonCompar(String str1, String str2) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " jsonCompar jsonStrOld = " + str1);
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " jsonCompar jsonStrNew = " + str2);

        boolean res = false;
        try {
            JSONObject jsonObj1 = new JSONObject(str1);
            JSONObject jsonObj2 = new JSONObject(str2);

            res = jsonObj1.toString().equals(jsonObj2.toString());

        } catch (JSONException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " jsonCompar: " + e.getMessage());
        }

        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " jsonCompar res = " + res);
        return res;
    }

    /**
     * Maps the default locale's language to a TroubleInfoManager locale constant. French is split
     * by country: "CA" gets the Canadian constant and every other country the French one. Any
     * unlisted language falls back to the en_US constant. The result is the lang value in the
     * filter policy and the key looked up by getInfoUrl.
     */
    public String getAppLangCountry() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getAppLangCountry");
        String strLang;
        switch (Locale.getDefault().getLanguage()) {
            case "ja":
                strLang = TroubleInfoManager.LOCATE_JA_JP;
                break;

            case "fr":
                // フランス語(カナダ):fr-CA
                if (Locale.getDefault().getCountry().equals("CA")) {
                    strLang = TroubleInfoManager.LOCATE_fr_CA;
                } else {  // フランス語(フランス):fr_FR
                    strLang = TroubleInfoManager.LOCATE_fr_FR;
                }
                break;

            case "en":
                strLang = TroubleInfoManager.LOCATE_en_US;
                break;

            case "ru":
                strLang = TroubleInfoManager.LOCATE_ru_RU;
                break;

            case "de":
                strLang = TroubleInfoManager.LOCATE_de_DE;
                break;

            case "es":
                strLang = TroubleInfoManager.LOCATE_es_ES;
                break;

            case "it":
                strLang = TroubleInfoManager.LOCATE_it_IT;
                break;

            case "pl":
                strLang = TroubleInfoManager.LOCATE_pl_PL;
                break;

            default:
                strLang = TroubleInfoManager.LOCATE_en_US;
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getAppLangCountry: return = " + strLang);
        return strLang;
    }

    /**
     * Returns the locale's language code if it is one of the eight handled languages, otherwise
     * "en"; for example "ko" gives "en", and "fr" is returned for every French-speaking country.
     */
    public String getAppLanguage() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getAppLanguage");
        String strLang;
        switch (Locale.getDefault().getLanguage()) {
            case "ja":
            case "en":
            case "fr":
            case "ru":
            case "de":
            case "es":
            case "it":
            case "pl":
                strLang = Locale.getDefault().getLanguage();
                break;
            default:
                strLang = "en";
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getAppLanguage: return = " + strLang);
        return strLang;
    }

    /**
     * Picks the URL stored under the app's locale key from a JSON object such as {"<locale
     * key>":"url"}. Invalid JSON or a missing key is caught and gives "".
     */
    public String getInfoUrl(String jsonInfoStr) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getInfoUrl");
        String infUrl = "";
        try {
            JSONObject jsonObj = new JSONObject(jsonInfoStr);
            String locale = getAppLangCountry();
            infUrl = jsonObj.getString(locale);

        } catch (JSONException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getInfoUrl: " + e.getMessage());
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getInfoUrl: return = " + infUrl);
        return infUrl;
    }

    /**
     * Returns the last whitespace-separated word. For example, "Ver 1.02" gives "1.02", leading or
     * trailing spaces are ignored, and null gives "". A whitespace-only string splits into no
     * parts, so the length check returns "".
     */
    private String formatDeviceVersion(String inputVersion) {
        if (inputVersion != null) {
            String[] parts = inputVersion.split("\\s+");

            if (parts.length > 0) {
                return parts[parts.length - 1];
            }
        }

        return "";
    }


    /**
     * Logs the SNS configuration after a failure so the values in use can be checked; TOPIC_ARN is
     * printed with its %s unfilled.
     */
    public void debugLogAwsInfo(String className) {
        MyLogger.getInstance().debugLog(10, className + " " + "debugLogAwsInfo() start");
        MyLogger.getInstance().debugLog(10, className + " " + "IDENTITY_POOL_ID : " + IDENTITY_POOL_ID);
        MyLogger.getInstance().debugLog(10, className + " " + "ENDPOINT : " + ENDPOINT);
        MyLogger.getInstance().debugLog(10, className + " " + "APPLICATION_ARN : " + APPLICATION_ARN);
        MyLogger.getInstance().debugLog(10, className + " " + "TOPIC_ARN (default format): " + TOPIC_ARN);
        MyLogger.getInstance().debugLog(10, className + " " + "debugLogAwsInfo() end");
    }


    /*
     * These are the things you can set in Application Endpoint attributes
     * through SNS.
     */
    enum AppAttribute {
        /**
         * name() of each constant is used as the attribute key, so the spelling and case must stay
         * exactly Token and Enabled.
         */
        Token, Enabled
    }

    /*
     * Keys of the subscription filter policy.
     */
    enum FilterPolicy {
        /**
         * name() gives the JSON keys of the filter policy, so renaming a constant changes which
         * message attributes the subscription filters on.
         */
        model, lang
    }

    enum MobileInfo {
        /**
         * Constant names are the JSON keys of the phone-information body built by
         * getMobileInfoJSONString.
         */
        uuid, bdAddress, appVersion, osCd, osVersion, countryCd, mobileLang, appLang,
    }

    enum DeviceInfo {
        /**
         * Constant names are the JSON keys of the device-information body built by
         * getDeviceInfoJSONString.
         */
        uuid, bdAddress, modelCd, deviceVersion,
    }

    enum NoticeList {
        /**
         * Constant names are the JSON keys of the notice-list request built by
         * getNoticeListJSONString.
         */
        countryCd, appLang, modelCd, osCd,
    }

    /**
     * Numeric OS codes sent in request bodies; getCd boxes the int, which org.json writes as a
     * JSON number.
     */
    public enum OsCd {
        /**
         * getMobileInfoJSONString always sends android (1), while getNoticeListJSONString sends
         * whichever code its caller passes, including all (0).
         */
        all(0), android(1);

        private final int cd;

        OsCd(int i) {
            this.cd = i;
        }

        public Integer getCd() {
            return this.cd;
        }
    }
}
