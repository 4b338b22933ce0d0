/*
 * Robolectric tests that start MainActivity, switch tabs through the bottom navigation and push
 * YouTube player events through the JavaScript bridge on the player's WebView. They then check
 * on-screen text, toasts, Pref, Paper and the server's recorded campaign state. Before each test,
 * a fresh server listens at BASE_URL, the campaign list and the Paper book are emptied, and a user
 * with balance 100 is stored. Replies come back over a real socket, so waitFor sleeps in real time
 * while idling the paused main looper.
 */
package com.seldazo.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.seldazo.go.Common.Common;
import com.seldazo.go.Common.Pref;
import com.seldazo.go.server.BackendStandIn;
import com.seldazo.go.ui.fragments.CampaignFragment;
import com.seldazo.go.ui.fragments.ViewsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.paperdb.Paper;

// Runs the app from its start, MainActivity, against the server stand-in in stubs/server.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Uses the same preferences file the activity reads, so values saved before start() are what
     * the app sees.
     */
    private final Pref pref = new Pref(RuntimeEnvironment.getApplication());
    private BackendStandIn server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Binds to BASE_URL's host and port, so the app's client reaches it unchanged; stopServer
        // frees the port for the next test.
        server = new BackendStandIn(RuntimeEnvironment.getApplication().getString(R.string.BASE_URL));
        // The list is static and outlives each activity, so without clearing it one test's
        // campaigns would carry into the next, and openViews could return before any load.
        Common.listViewsCampaign.clear();
        Paper.init(RuntimeEnvironment.getApplication());
        // Removes keys such as "type", which would otherwise make the app open the Views tab on
        // start.
        Paper.book().destroy();
        // A balance of 100 is what the balance checks expect: "100 " at start and 120 after a
        // 20-point reward.
        pref.saveValue("USER", "{\"id\":\"u1\",\"email\":\"u1@example.com\",\"balance\":100}");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private void start() {
        // Reset so that a toast from an earlier start in the same test isn't read as new.
        ShadowToast.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void idle(int seconds) {
        // The paused looper runs posted work and timers only when told to; idleFor advances its
        // clock and fires every tick due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Object content() {
        // commit() only queues the fragment transaction, so the looper must run before the
        // fragment can be found.
        idle(0);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Lets the main looper take the server's answers, for five seconds at the most.
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make five seconds. Each round lets the main thread handle replies.
        // On timeout it returns quietly, and the assertions that follow fail instead.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
    }

    private void openViews() throws InterruptedException {
        start();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_view);
        idle(0);
        // Finishes when campaigns arrive, a toast appears or the empty panel shows; the
        // daily-limit case shows a toast without sending any request.
        waitFor(() -> !Common.listViewsCampaign.isEmpty() || ShadowToast.getLatestToast() != null
                || shown(R.id.layout_no_campaign));
    }

    // The web player's side, which Robolectric's WebView can't run.
    private WebView webPlayer() {
        // Assumes the WebView is the first child of the first child of the player view.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.youtube_player_view)).getChildAt(0)).getChildAt(0);
    }

    private YouTubePlayerBridge youTube() {
        // Calling the registered bridge directly imitates the events the player's page would send.
        return (YouTubePlayerBridge) shadowOf(webPlayer()).getJavascriptInterface("YouTubePlayerBridge");
    }

    // The device tells the player that the network is there, then the web player is ready.
    private void playerReady() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(connectivity.getActiveNetwork());
        idle(0);
        // The looper is idled before this, so whatever the network callbacks posted has already
        // run when the player reports ready.
        youTube().sendReady();
        idle(0);
    }

    private void play(String state, int seconds) {
        youTube().sendStateChange(state);
        // After the state change, the looper clock runs for the given seconds, so the countdown
        // advances by that much while playing.
        idle(seconds);
    }

    @Test
    public void startShowsBalanceAndCampaigns() {
        start();
        // The balance is shown followed by a space.
        assertEquals("100 ", text(R.id.txt_points));
        assertTrue(content() instanceof CampaignFragment);
    }

    @Test
    public void chevronTapTogglesCoins() {
        start();
        for (int turn = 1; turn <= 2; turn++) {
            activity.findViewById(R.id.layout_coins_with_chevron).performClick();
            idle(1);
            // Each tap turns the chevron a further 180 degrees, to 180 and then 360; the coins
            // layout hides on the first tap and shows again on the second.
            assertEquals(180f * turn, activity.findViewById(R.id.image_chevron).getRotation(), 0.1f);
            assertEquals(turn == 1, !shown(R.id.layout_coins));
        }
    }

    @Test
    public void bottomNavigationSwitchesContent() {
        start();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.navigation_view);
        Object views = content();
        assertTrue(views instanceof ViewsFragment);
        navigation.setSelectedItemId(R.id.navigation_subscribe);
        // Choosing Subscribe must leave both the Views fragment and the Views selection in place.
        assertEquals(views, content());
        assertEquals(R.id.navigation_view, navigation.getSelectedItemId());
        navigation.setSelectedItemId(R.id.navigation_home);
        assertTrue(content() instanceof CampaignFragment);
    }

    @Test
    public void storedViewTypeOpensViewsOnResume() {
        // A stored type of 1 on start must check the third menu item and show Views.
        Paper.book().write("type", 1);
        start();
        assertTrue(((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu().getItem(2).isChecked());
        assertTrue(content() instanceof ViewsFragment);
    }

    @Test
    public void videoLimitStartsAgainEachDay() {
        pref.saveValue("VIDEOS_LIMIT", 12);
        pref.saveValue("VIDEOS_TIMESTAMP", String.valueOf(System.currentTimeMillis()));
        start();
        assertEquals(12, pref.getIntValue("VIDEOS_LIMIT"));
        // A stamp 24 hours old normally falls on the previous date, so the count is expected back
        // at 0; the same-day stamp kept 12.
        pref.saveValue("VIDEOS_TIMESTAMP", String.valueOf(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
        start();
        assertEquals(0, pref.getIntValue("VIDEOS_LIMIT"));
    }

    @Test
    public void viewTabLoadsAndCuesFirstCampaign() throws Exception {
        openViews();
        assertEquals(2, Common.listViewsCampaign.size());
        // Time and points both read 20, because points equal the seconds to watch.
        assertEquals("20", text(R.id.txt_campaign_time));
        assertEquals("20", text(R.id.txt_campaign_points));
        playerReady();
        // Once the player is ready, the first campaign is cued but not started.
        assertTrue(shadowOf(webPlayer()).getLastLoadedUrl().contains("cueVideo('aqz-KE-bpKQ'"));
    }

    @Test
    public void viewTabWithoutCampaignsOrServer() throws Exception {
        // Marks both campaigns as done so that getCampaign returns an empty list, which must show
        // only the empty panel.
        server.campaign("1").addProperty("progressCount", 50);
        server.campaign("2").addProperty("progressCount", 10);
        openViews();
        assertTrue(shown(R.id.layout_no_campaign) && !shown(R.id.layout_viewContent));

        server.stop();
        openViews();
        // With the server stopped the request fails, and a toast is the only thing expected.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchingToTheEndEarnsPoints() throws Exception {
        openViews();
        playerReady();
        // Written after loading, so the test can check that the reward clears it.
        Paper.book().write("type", 1);
        play("PLAYING", 5);
        String left = text(R.id.txt_campaign_time);
        // After 5 played seconds, 15 remain; 30 paused seconds must leave that untouched, and then
        // 21 more seconds cover the remaining 15.
        play("PAUSED", 30);
        assertEquals(left, text(R.id.txt_campaign_time));
        play("PLAYING", 21);
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Points are added to your wallet", ShadowToast.getTextOfLatestToast());
        // The count must be one higher than the campaign's stored count, and the user log must
        // carry 20 points.
        assertEquals(13, server.campaign("1").get("progressCount").getAsInt());
        assertEquals("20", server.userLogs.get(0).get("points").getAsString());
        // 100 plus the 20-point reward.
        assertEquals("120 ", text(R.id.txt_points));
        assertNull(Paper.book().read("type"));
        // A rewarded view raises the daily count from 0 to 1 and stamps the time.
        assertEquals(1, pref.getIntValue("VIDEOS_LIMIT"));
        assertNotNull(pref.getStringValue("VIDEOS_TIMESTAMP"));
        idle(7);
        // Seven more seconds are enough for the next, 30-second campaign to take over.
        assertEquals("30", text(R.id.txt_campaign_time));
    }

    @Test
    public void leavingDuringRewardDropsItsAnswers() throws Exception {
        openViews();
        playerReady();
        play("PLAYING", 21);
        activity.onBackPressed();
        // Leaves while the reward requests are in flight, then waits up to five seconds for a
        // second toast; passes unless that toast is the error text.
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertNotEquals("There must be some error, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedRewardGivesNoPoints() throws Exception {
        openViews();
        playerReady();
        // The campaign is closed after it was loaded, so updateCampaign refuses, and neither
        // balance nor daily count may change.
        server.campaign("1").addProperty("progressCount", 50);
        play("PLAYING", 21);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Campaign is already complete", ShadowToast.getTextOfLatestToast());
        assertEquals("100 ", text(R.id.txt_points));
        assertEquals(0, pref.getIntValue("VIDEOS_LIMIT"));
    }

    @Test
    public void dailyLimitStopsBeforeTheServer() throws Exception {
        // A normal user at 30 watched videos is stopped before any request.
        pref.saveValue("VIDEOS_LIMIT", 30);
        openViews();
        assertEquals("Your daily limit(30) for video watch is finished", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.layout_no_campaign));

        // A premium user is not stopped at 30 and loads two campaigns, but is stopped at 60; one
        // request in all shows the limit checks never reach the server.
        pref.saveValue("USER", "{\"premium\":true}");
        openViews();
        assertEquals(2, Common.listViewsCampaign.size());
        // Emptied so that the third openViews can't reuse the campaigns it already has.
        Common.listViewsCampaign.clear();
        pref.saveValue("VIDEOS_LIMIT", 60);
        openViews();
        assertEquals("Your daily limit(60) for video watch is finished", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requestCount());
    }

    @Test
    public void nextShowsNextCampaignThenPanel() throws Exception {
        openViews();
        playerReady();
        play("PLAYING", 5);
        activity.findViewById(R.id.seeNextCardView).performClick();
        // Skipping after 5 seconds must not send a reward. Twenty idle seconds plus a real pause
        // give a stray request time to arrive, and the count must still be one. A second Next,
        // with no campaigns left, shows the panel.
        idle(20);
        Thread.sleep(500);
        assertEquals(1, server.requestCount());
        assertEquals("30", text(R.id.txt_campaign_time));
        activity.findViewById(R.id.seeNextCardView).performClick();
        assertTrue(shown(R.id.layout_no_campaign));
    }

    @Test
    public void viewOnYouTubeOpensLink() throws Exception {
        openViews();
        activity.findViewById(R.id.viewCardView).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link opened is the first campaign's videoId exactly as stored.
        assertEquals("https://youtu.be/aqz-KE-bpKQ", intent.getDataString());
    }

    @Test
    public void playerErrorSkipsCampaign() throws Exception {
        openViews();
        playerReady();
        // A player error moves to the next campaign without a reward.
        youTube().sendError("100");
        idle(0);
        assertEquals("30", text(R.id.txt_campaign_time));
    }

    @Test
    public void leavingScreenCancelsCountdown() throws Exception {
        openViews();
        playerReady();
        play("PLAYING", 5);
        // The countdown must not finish once the screen is left: 30 more seconds send no further
        // request.
        controller.pause().stop();
        idle(30);
        Thread.sleep(500);
        assertEquals(1, server.requestCount());
    }
}
