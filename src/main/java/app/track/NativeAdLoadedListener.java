/*
 * Receives each loaded native ad from the Google Mobile Ads loader and, on the UI thread, makes it
 * the activity's single current ad. It then checks the track detail, status and map tabs in turn,
 * each gated by its own state object's destroyed flag. For each tab that passes it calls
 * bindNativeAdView, and if that tab is the primary navigation fragment with its ad area visible,
 * it puts activity.adView into the tab's placeholder. Only one fragment is primary, so at most one
 * placeholder receives the view per load.
 */
package app.track;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.StateFragment;
import com.nortedex.chenyang.sharetrack.TrackDetailFragment;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * When an ad loads, the activity keeps it and its view goes into the ad slot of whichever visible
 * fragment is primary.
 */
public class NativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
  public final MainActivity activity;

  public NativeAdLoadedListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onNativeAdLoaded(final NativeAd nativeAd) {
    // The load callback may arrive off the main thread, so all view work is posted to it.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The activity is finishing or being recreated: the new ad is released so it is not
        // leaked, and nothing is shown.
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
          nativeAd.destroy();
          return;
        }

        // Only one ad is held; the previous one is released before it is replaced.
        if (activity.nativeAd != null) {
          activity.nativeAd.destroy();
          activity.nativeAd = null;
        }

        // 结果回调应在主线程中处理UI操作
        activity.nativeAd = nativeAd;

        // Each of the three blocks is gated by its own session's busy count, so bindNativeAdView
        // may run up to three times per load.
        if (AppGlobals.session.destroyed <= 0) {
          // bindNativeAdView runs whenever the detail tab is not destroyed, even if another tab is
          // on screen.
          activity.bindNativeAdView();
          // This lookup and the ones in the later blocks run within one UI-thread task, so they
          // all see the same fragment and at most one instanceof test passes.
          Fragment primaryFragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();

          // 对于高级功能的广告
          if ((primaryFragment != null) && (primaryFragment instanceof TrackDetailFragment)) {
            TrackDetailFragment trackDetailFragment = (TrackDetailFragment) primaryFragment;
            // The fragment sits inside this activity's nav host, so its activity is this same
            // MainActivity.
            MainActivity mainActivity = (MainActivity) trackDetailFragment.getActivity();

            // Only VISIBLE counts: an INVISIBLE or GONE ad area skips the placement.
            if ((trackDetailFragment.advanceFeatureAdArea != null) &&
                    (trackDetailFragment.advanceFeatureAdArea.getVisibility() == ViewGroup.VISIBLE)) {
              if ((null != trackDetailFragment.adPlaceholder) && (AppGlobals.session.destroyed <= 0)) {
                // Clearing first keeps repeated loads from stacking views. addView throws if
                // adView still has a parent somewhere else.
                trackDetailFragment.adPlaceholder.removeAllViews();
                trackDetailFragment.adPlaceholder.addView(mainActivity.adView);
              }
            }
          }
        }

        // The status tab goes through the same steps with viewState, advanceFeatureAdArea and
        // adFrameLayout.
        if (AppGlobals.viewState.destroyed <= 0) {
          activity.bindNativeAdView();
          Fragment primaryFragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
          if ((primaryFragment != null) && (primaryFragment instanceof StateFragment)) {
            StateFragment stateFragment = (StateFragment) primaryFragment;
            MainActivity mainActivity = (MainActivity) stateFragment.getActivity();
            if ((stateFragment.advanceFeatureAdArea != null) && (stateFragment.advanceFeatureAdArea.getVisibility() == ViewGroup.VISIBLE)) {
              if ((null != stateFragment.adFrameLayout) && (AppGlobals.viewState.destroyed <= 0)) {
                // Clearing the slot first drops the view that a previous load placed there.
                stateFragment.adFrameLayout.removeAllViews();
                stateFragment.adFrameLayout.addView(mainActivity.adView);
              }
            }
          }
        }

        // The map tab goes through the same steps with mapState, adAreaGroup and
        // adPlaceholderLayout.
        if (AppGlobals.mapState.destroyed <= 0) {
          activity.bindNativeAdView();
          Fragment primaryFragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
          if ((primaryFragment != null) && (primaryFragment instanceof MapFragment)) {
            MapFragment mapFragment = (MapFragment) primaryFragment;
            MainActivity mainActivity = (MainActivity) mapFragment.getActivity();
            if ((mapFragment.adAreaGroup != null) && (mapFragment.adAreaGroup.getVisibility() == ViewGroup.VISIBLE)) {
              if ((null != mapFragment.adPlaceholderLayout) && (AppGlobals.mapState.destroyed <= 0)) {
                mapFragment.adPlaceholderLayout.removeAllViews();
                mapFragment.adPlaceholderLayout.addView(mainActivity.adView);
              }
            }
          }
        }
      }
    });
  }
}
