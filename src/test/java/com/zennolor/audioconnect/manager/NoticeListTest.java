/*
 * Serves notice lists through ApiGatewayStandIn, placed behind a Cognito identity handler.
 * TroubleApiGateway fetches them for one model, and the test checks what InformationListManager
 * and InformationListActivity make of them. The fetch helper clears the gateway's LiveData result
 * and starts noticeList. It then waits for a new value: true on success, false when the API host
 * has no handler. The tests cover filtering by model, OS code and release period, unread-first
 * order, and read marks set by setNoticeRead or by a tap. They also cover a failed fetch leaving
 * the notices already held.
 */
package com.zennolor.audioconnect.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.ui.view.InformationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiGatewayStandIn;
import standin.CognitoIdentityStandIn;
import standin.ServerTests;
import standin.StandInServers;

/** J36: the notice list comes from API Gateway (Cognito credentials), is shown read and unread, and a tap opens it. */
@RunWith(RobolectricTestRunner.class)
public class NoticeListTest {
    private static final String MODEL = "EAH-AZ70W";
    /** One per sandbox, as TroubleAwsManager keeps its credentials provider (and so its identity) for the process. */
    private static final CognitoIdentityStandIn COGNITO = new CognitoIdentityStandIn("ap-northeast-1:YOUR_IDENTITY_POOL_ID");

    /**
     * Builds one notice as JSON. infoUrl ends in the notice id, so the intent opened by a tap
     * shows which notice was chosen.
     */
    private static String notice(String model, int osCd, int id, String title, String end) {
        return "{\"modelCd\":\"" + model + "\",\"osCd\":" + osCd + ",\"noticeId\":" + id + ",\"noticeTitle\":\"" + title
                + "\",\"infoUrl\":\"https://info.example/" + id + "\",\"releaseStartAt\":\"2020-01-01 00:00:00\",\"releaseEndAt\":\"" + end + "\"}";
    }

    /** Serves these notices (or none: the API is down), fetches the model's list and returns the outcome. */
    private static Boolean fetch(String... notices) throws Exception {
        StandInServers servers = ServerTests.freshServers();
        // freshServers gives a new set each call, so the identity handler is registered again. The
        // same COGNITO is reused so its identity stays the one TroubleAwsManager keeps.
        servers.handle("cognito-identity.ap-northeast-1.amazonaws.com", COGNITO);
        // With no notices the API host gets no handler at all, which makes the fetch fail.
        if (notices.length > 0) {
            servers.handle("mobile-api.example", new ApiGatewayStandIn(COGNITO, "/prod", "[" + String.join(",", notices) + "]"));
        }
        // The gateway is a singleton, so the result is reset to null first. Otherwise the wait
        // below could see the previous fetch's outcome.
        TroubleApiGateway.getInstance().getNoticeListResult().setValue(null);
        TroubleApiGateway.getInstance().noticeList(MODEL);
        ServerTests.idleUntil(() -> TroubleApiGateway.getInstance().getNoticeListResult().getValue() != null);
        return TroubleApiGateway.getInstance().getNoticeListResult().getValue();
    }

    @Test
    public void noticesAreFetchedShownAndOpened() throws Exception {
        // Four notices: 12 for every OS (osCd 0), 11 for Android (osCd 1), 13 whose release has
        // already ended, and 14 for another model. Only 12 and 11 are expected on the list.
        assertEquals(true, fetch(notice(MODEL, 0, 12, "For every phone", "2099-12-31 23:59:59"),
                notice(MODEL, 1, 11, "For Android", "2099-12-31 23:59:59"),
                notice(MODEL, 1, 13, "Expired", "2021-01-01 00:00:00"),
                notice("RZ-S50W", 1, 14, "Other model", "2099-12-31 23:59:59")));
        // Notice 11 is marked read before the screen opens, so its badge is expected hidden.
        InformationListManager.getInstance().setNoticeRead(MODEL, 0, 11);

        // TRAN_ID 2 with MODEL_CD opens the list for this model; the same 2 is passed to
        // getNoticeCount in the failure test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationListActivity.class)
                .putExtra("TRAN_ID", 2).putExtra("MODEL_CD", MODEL);
        InformationListActivity activity = Robolectric.buildActivity(InformationListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.notice_list_view);
        // A ListView gets no child views in Robolectric until populateItems creates them, so
        // getChildAt would find nothing.
        shadowOf(list).populateItems();
        // unread first; the Android notice was read, the expired one and the other model's are not there
        assertEquals(2, list.getChildCount());
        assertEquals("For every phone", ((TextView) list.getChildAt(0).findViewById(R.id.info_title)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.unread_badge).getVisibility());
        assertEquals("For Android", ((TextView) list.getChildAt(1).findViewById(R.id.info_title)).getText().toString());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.unread_badge).getVisibility());

        // Tapping row 0 opens notice 12's infoUrl with ACTION_VIEW and marks it read. The list is
        // repopulated to show the badge now hidden.
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://info.example/12"), opened.getData());
        shadowOf(list).populateItems();
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.unread_badge).getVisibility());
    }

    @Test
    public void aFailedFetchKeepsTheNoticesAlreadyHeld() throws Exception {
        assertEquals(true, fetch(notice(MODEL, 1, 11, "For Android", "2099-12-31 23:59:59")));
        // This fetch has no API handler and reports false, yet the count taken afterwards still
        // includes the notice from the first fetch.
        assertEquals(false, fetch());
        assertEquals(1, InformationListManager.getInstance().getNoticeCount(RuntimeEnvironment.getApplication(), 2, MODEL));
    }

    @Test
    public void aNoticeNotYetReleasedIsNotCountedOnTheMainScreen() throws Exception {
        // Replacing the start year moves notice 15's release into the future. It is held but not
        // yet released, so the main screen's count (TRAN_ID 1) leaves it out.
        assertEquals(true, fetch(notice(MODEL, 1, 11, "For Android", "2099-12-31 23:59:59"),
                notice(MODEL, 1, 15, "Coming", "2099-12-31 23:59:59").replace("2020-01-01", "2099-01-01")));
        // the main screen's badge counts the released unread notice only
        assertEquals(1, InformationListManager.getInstance().getNoticeCount(RuntimeEnvironment.getApplication(), 1, MODEL));
    }
}
