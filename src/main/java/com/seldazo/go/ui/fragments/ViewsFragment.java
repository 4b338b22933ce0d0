/*
 * Plays campaign videos one at a time and credits the user with points once a campaign's watch
 * time has run out while the video was actually playing. Control runs from onCreateView through
 * init and initView into checkForVideoLimit, which either fetches campaigns (loadViewCampaign) or
 * shows the head of the shared Common.listViewsCampaign list (showCampaign). Player state changes
 * start and stop the watch timer built by countTimer; when it finishes, rewardUser makes two
 * chained server calls, bumps the VIDEOS_LIMIT counter in Pref and loops back through
 * showTimerAndPlayVideo. Non-premium users get a seven-second wait between videos. The head of the
 * shared list is always the campaign being watched, so removals and reads of index 0 must stay in
 * step.
 */
package com.seldazo.go.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.seldazo.go.Common.Common;
import com.seldazo.go.Common.Functions;
import com.seldazo.go.Common.Pref;
import com.seldazo.go.Listener.IOnPointsChangeListener;
import com.seldazo.go.Model.CampaignModel;
import com.seldazo.go.R;
import com.seldazo.go.Retrofit.IMySub4SubAppAPI;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import io.paperdb.Paper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ViewsFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach, which runs before onCreateView, so init and every later callback can use
     * it.
     */
    private Context context;

    private IMySub4SubAppAPI sub4SubAppAPI;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private TextView txt_campaign_point, txt_campaign_time;
    /**
     * Remaining watch seconds of the current campaign. showCampaign seeds it, and onTick
     * overwrites it, so a timer rebuilt after a pause resumes from where it stopped instead of
     * from the full time.
     */
    private int time;
    /**
     * countDownTimer counts the watch time; waitTimer is the pause between videos for non-premium
     * users, held only so onDestroyView can cancel it.
     */
    private CountDownTimer countDownTimer, waitTimer;
    private Pref pref;

    private KProgressHUD dialog;
    private LinearLayout layout_content, layout_no_campaign;
    private CardView viewCardView, seeOtherCardView;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Null until the player view's onReady fires; onDestroyView resets it so a recreated view
     * registers its listener again.
     */
    private YouTubePlayer player;

    private IOnPointsChangeListener onPointsChangeListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_views, container, false);
        init(view);
        return view;
    }

    /**
     * Views and API must be bound before initView, because checkForVideoLimit may immediately
     * touch layouts and start a request.
     */
    private void init(View view) {
        pref = new Pref(context);
        txt_campaign_time = view.findViewById(R.id.txt_campaign_time);
        txt_campaign_point = view.findViewById(R.id.txt_campaign_points);
        layout_content = view.findViewById(R.id.layout_viewContent);
        layout_no_campaign = view.findViewById(R.id.layout_no_campaign);
        seeOtherCardView = view.findViewById(R.id.seeNextCardView);
        viewCardView = view.findViewById(R.id.viewCardView);
        youTubePlayerView = view.findViewById(R.id.youtube_player_view);

        sub4SubAppAPI = Functions.getAPI(context);
        dialog = Functions.buildProgress(context);

        initView();
    }

    private void initView() {
        seeOtherCardView.setOnClickListener(this);
        viewCardView.setOnClickListener(this);
        checkForVideoLimit(true);
    }

    // On the initial load the current campaign is kept; afterwards the watched one is dropped first
    private void checkForVideoLimit(boolean isInitialLoad) {
        // The premium and normal branches differ only in the limit resource and the message. The
        // count in VIDEOS_LIMIT is raised only after a successful reward, so with the count equal
        // to the limit the else branch hides the content.
        if(Functions.parseUserModelFromJson(context).isPremium()) {
            if (pref.getIntValue("VIDEOS_LIMIT") < Integer.parseInt(getString(R.string.VIDEO_WATCH_LIMIT_FOR_PREMIUM_USER))) {
                // An empty list means nothing is cached yet, so it is fetched; otherwise the
                // cached head is shown, or the next one after the watched head is dropped.
                if(Common.listViewsCampaign.size() == 0) {
                    loadViewCampaign();
                } else {
                    if(!isInitialLoad)
                    Common.listViewsCampaign.remove(0);
                    showCampaign(Common.listViewsCampaign);
                }
            } else {
                layout_content.setVisibility(View.GONE);
                layout_no_campaign.setVisibility(View.VISIBLE);
                Toast.makeText(context, "Your daily limit(60) for video watch is finished", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (pref.getIntValue("VIDEOS_LIMIT") < Integer.parseInt(getString(R.string.VIDEO_WATCH_LIMIT_FOR_NORMAL_USER))) {
                if(Common.listViewsCampaign.size() == 0) {
                    loadViewCampaign();
                } else {
                    if(!isInitialLoad)
                    Common.listViewsCampaign.remove(0);
                    showCampaign(Common.listViewsCampaign);
                }
            } else {
                layout_content.setVisibility(View.GONE);
                layout_no_campaign.setVisibility(View.VISIBLE);
                Toast.makeText(context, "Your daily limit(30) for video watch is finished", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The progress dialog shown here is dismissed on the empty and error paths, and on success by
     * the player's onReady callback inside showCampaign.
     */
    private void loadViewCampaign() {
        dialog.show();
        compositeDisposable.add(sub4SubAppAPI.getCampaign(Functions.getUId(context), Functions.parseUserModelFromJson(context).getEmail(),
                        Functions.parseUserModelFromJson(context).getId(), 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(campaignModels -> {
                    if (campaignModels.size() > 0) {
                        // Caching into the shared list lets later calls, the reward step and the
                        // click handler all read the current campaign from index 0.
                        Common.listViewsCampaign.addAll(campaignModels);
                        showCampaign(campaignModels);
                    } else {
                        layout_no_campaign.setVisibility(View.VISIBLE);
                        layout_content.setVisibility(View.GONE);
                        dismissDialog();
                    }
                }, throwable -> {
                    dismissDialog();
                    Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                }));
    }

    private void showCampaign(List<CampaignModel> campaignModels) {
        if (campaignModels != null && campaignModels.size() > 0) {

            CampaignModel campaignModel = campaignModels.get(0);
            String[] link = campaignModel.getVideoId().split("/");

            time = campaignModel.getTime();
            txt_campaign_time.setText(String.valueOf(campaignModel.getTime()));
            txt_campaign_point.setText(Functions.getCampaignPoints(campaignModel.getCount(), campaignModel.getTime(),
                    1));

            // Only builds the timer; it is started when the player reports PLAYING, so watch time
            // never counts before playback begins.
            countTimer();

            // The player listener is registered once per view; later campaigns reuse the ready
            // player by cueing and playing the new id directly.
            if (player == null) {
                youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                        super.onReady(youTubePlayer);
                        player = youTubePlayer;
                        dismissDialog();
                        player.cueVideo(link[3], 0f);
                        youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                            @Override
                            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                                super.onStateChange(youTubePlayer, state);
                                // Pausing or buffering cancels the timer; because onTick saved the
                                // remaining seconds in time, the next PLAYING state rebuilds it
                                // from there. For example, a 30-second campaign paused with 12
                                // seconds left resumes counting from 12.
                                if (state == PlayerConstants.PlayerState.PAUSED || state == PlayerConstants.PlayerState.BUFFERING) {
                                    if (countDownTimer != null)
                                        countDownTimer.cancel();
                                } else if (state == PlayerConstants.PlayerState.PLAYING) {
                                    countTimer();
                                    countDownTimer.start();
                                }
                            }

                            @Override
                            public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError error) {
                                super.onError(youTubePlayer, error);
                                // A video that cannot play is skipped without reward, moving to
                                // the next cached campaign.
                                proceedFurther();
                            }
                        });
                    }
                });
            } else {
                player.cueVideo(link[3], 0f);
                player.play();
            }
            layout_no_campaign.setVisibility(View.GONE);
            layout_content.setVisibility(View.VISIBLE);
        } else {
            layout_content.setVisibility(View.GONE);
            layout_no_campaign.setVisibility(View.VISIBLE);
        }
    }

    private void countTimer() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        // The extra second is there because the first tick fires at once with slightly under
        // (time+1)*1000 ms left, which truncates to time. For time 20 the window is 21000 ms and
        // the display starts at 20.
        countDownTimer = new CountDownTimer((time+1) * 1000L, 1000L) {
            @Override
            public void onTick(long duration) {
                time = (int) (duration / 1000);
                txt_campaign_time.setText(String.valueOf(time));
            }

            @Override
            public void onFinish() {
                // The reward goes to the list head, which is the campaign that was playing; the
                // guard skips the reward if the list has been emptied.
                if (Common.listViewsCampaign.size() > 0) {
                    player.pause();
                    rewardUser(Common.listViewsCampaign.get(0));
                }
            }
        };
    }

    /**
     * updateUserLog is sent only after updateCampaign succeeds, and coins, the listener and the
     * limit counter change only after both succeed. The points sent use the model's own type,
     * while showCampaign's displayed points pass 1.
     */
    private void rewardUser(CampaignModel model) {
        dialog.show();
        compositeDisposable.add(sub4SubAppAPI.updateCampaign(Functions.getUId(context), Functions.parseUserModelFromJson(context).getEmail(),
                        Functions.parseUserModelFromJson(context).getId(), model.getProgressCount(), model.getCount(),
                        Integer.parseInt(Functions.getCampaignPoints(model.getCount(), model.getTime(), model.getType())),
                        model.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(campaignResponse -> {
                    if (campaignResponse.isSuccess()) {
                        compositeDisposable.add(sub4SubAppAPI.updateUserLog(Functions.getUId(context), Functions.parseUserModelFromJson(context).getEmail(),
                                        Functions.parseUserModelFromJson(context).getId(), model.getId(),
                                        model.getType(), Integer.parseInt(Functions.getCampaignPoints(model.getCount(), model.getTime(), model.getType())))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(response -> {
                                    if (response.isSuccess()) {
                                        Functions.updateCoins(context, Integer.parseInt(Functions.getCampaignPoints(model.getCount(),
                                                model.getTime(), model.getType())));
                                        if (onPointsChangeListener != null)
                                            onPointsChangeListener.onPointsChange();
                                        Paper.book().delete("model");
                                        Paper.book().delete("type");

                                        Toast.makeText(context, "Points are added to your wallet", Toast.LENGTH_SHORT).show();

                                        // This counter is what checkForVideoLimit compares against
                                        // the daily limit; the timestamp is stored alongside it.
                                        pref.saveValue("VIDEOS_LIMIT", pref.getIntValue("VIDEOS_LIMIT") + 1);
                                        pref.saveValue("VIDEOS_TIMESTAMP", String.valueOf(System.currentTimeMillis()));
                                        dismissDialog();
                                        // The watched campaign is still at the head here;
                                        // checkForVideoLimit(false), reached directly or after the
                                        // wait, removes it before showing the next.
                                        showTimerAndPlayVideo();
                                    } else {
                                        dismissDialog();
                                        Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }, throwable -> {
                                    dismissDialog();
                                    Toast.makeText(context, "There must be some error, please try again", Toast.LENGTH_SHORT).show();
                                }));
                    } else {
                        dismissDialog();
                        Toast.makeText(context, campaignResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }, throwable -> {
                    dismissDialog();
                    Toast.makeText(context, "There must be some error, please try again", Toast.LENGTH_SHORT).show();
                }));
    }

    /**
     * Premium users move straight to the next video; others go through the timed wait first.
     */
    private void showTimerAndPlayVideo() {
        if(Functions.parseUserModelFromJson(context).isPremium()) {
            checkForVideoLimit(false);
        } else {
            showWaitDialog();
        }
    }

    private void showWaitDialog() {
        if(!Functions.parseUserModelFromJson(context).isPremium()) {
            // A 7000 ms wait ticking every second, with the dialog label counting down the
            // remaining seconds before the next video loads.
            waitTimer = new MyCountDownTimer(7000, 1000).start();
        } else  {
            checkForVideoLimit(false);
        }
    }

    /**
     * An inner, non-static class, so its callbacks can reach the fragment's dialog and
     * checkForVideoLimit.
     */
    public class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // Re-shows the dialog on each tick in case it was dismissed, so the user cannot start
            // the next video early.
            dialog.setLabel("Please wait for " + l / 1000 + "s");
            if (!dialog.isShowing())
                dialog.show();
        }

        @Override
        public void onFinish() {
            dismissDialog();
            // Passing false drops the watched campaign before showing the next one.
            checkForVideoLimit(false);
        }
    }

    /**
     * Skips the current campaign without reward and without touching the limit counter. If the
     * list is empty after removal, showCampaign shows the no-campaign layout rather than fetching
     * again.
     */
    private void proceedFurther() {
        if (Common.listViewsCampaign.size() > 0) {
            Common.listViewsCampaign.remove(0);
            showCampaign(Common.listViewsCampaign);
        } else {
            layout_content.setVisibility(View.GONE);
            layout_no_campaign.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guards against dismissing a dialog that was never built or is already hidden.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Stops counting when the fragment leaves the foreground; time keeps the remaining seconds,
     * and the next PLAYING state rebuilds the timer from them.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * clear disposes pending requests so their callbacks do not touch released views, while
     * leaving the container usable if a new view is created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        compositeDisposable.clear();
        if (waitTimer != null)
            waitTimer.cancel();
        youTubePlayerView.release();
        player = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.seeNextCardView) {
            proceedFurther();
        } else if (view.getId() == R.id.viewCardView) {
            // Opens the campaign's full link outside the app; it reads the list head, which is the
            // campaign currently shown.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Common.listViewsCampaign.get(0).getVideoId())));
        }
    }

    /**
     * The listener is called after coins are updated in rewardUser; it may stay null, which that
     * call checks for.
     */
    public void setOnPointsChangeListener(IOnPointsChangeListener onPointsChangeListener) {
        this.onPointsChangeListener = onPointsChangeListener;
    }
}
