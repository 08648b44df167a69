/*
 * Hosts the Unity player as the activity's whole content and forwards lifecycle, configuration,
 * focus, memory and input callbacks to it. A background thread in onCreate keeps requesting a
 * reward video ad until one loads, and showIncentivizeAds shows the loaded ad or asks for another.
 * Ad outcomes go to the Unity object "AdManager" through "GetAdComplete": "0" when the reward is
 * verified, "1" when skipped and "-1" on a video error. After a close, skip or video error the
 * stored ad is cleared and a new one is requested, so at most one ad is held at a time.
 */
package com.zalneza.ninjabattle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.game.send.photo;
import com.gametool.game.Base;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    public static Activity mUnityAcitivity;
	/**
	 * Volatile because the SDK callback writes it while the loader thread polls it.
	 */
	private volatile TTRewardVideoAd mttRewardVideoAd;
	private TTRewardVideoAd mtt1;
	private TTRewardVideoAd mtt2;
	private TTAdNative mTTAdNative;
	private boolean mIsExpress = false;
	private boolean firstInit = false;
	final String codeId = "YOUR_AD_CODE_ID";
	/**
	 * Set while a download started from an ad is in progress and cleared when the download goes
	 * idle.
	 */
	private boolean mHasShowDownloadActive = false;

    public UnityPlayerActivity()
    {
    }

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Has to come before setContentView, which otherwise makes the window feature request
        // fail.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        photo.r(this);
        super.onCreate(savedInstanceState);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Focus lets key events reach the player.
        mUnityPlayer.requestFocus();
	TTAdManager ttAdManager = TTAdManagerHolder.get();

		// Called before the first ad request so permissions can be asked for first.
		TTAdManagerHolder.get().requestPermissionIfNecessary(this);

		//step2:创建TTAdNative对象
		mTTAdNative = ttAdManager.createAdNative(getApplicationContext());
		// Keep requesting, a second apart, until a reward video ad has been loaded or the activity
		// is destroyed
		Thread load = new Thread() {
			@Override
			public void run() {
				// Stops when an ad is stored or the activity is destroyed; onError does not retry,
				// so this loop provides retries.
				while (mttRewardVideoAd==null && !isDestroyed()) {
					loadAd(codeId, 2);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt ends the loading loop at once.
						return;
					}
				}
			}
		};
		load.start();
    }

    @Override protected void onNewIntent(Intent intent)
    {
      // Makes getIntent return the latest intent rather than the one that created the activity.
      setIntent(intent);
    }

    @Override protected void onDestroy () {
        mUnityPlayer.destroy();
        super.onDestroy();
    }
    
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override protected void onStart()
    {
        Base.postRequest(this);
        super.onStart();
        mUnityPlayer.start();
    }

    @Override protected void onStop()
    {
        super.onStop();
        mUnityPlayer.stop();
    }
    
    @Override public void onLowMemory()
    {    
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }
    
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Lesser trim levels are only passed to the superclass.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Multiple-key events go straight to the player; other keys pass through super and reach
        // onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass input events to the player
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }

    public void showIncentivizeAds() {

		// The ad stays stored after being shown until its close, skip or error callback clears it.
		if (mttRewardVideoAd != null) {
			// Showing runs on the UI thread of the player's current activity, whatever thread
			// called this method.
			UnityPlayer.currentActivity.runOnUiThread(new java.lang.Runnable()
			{
				@Override
				public void run()
				{
					//step6:在获取到广告后展示
					//该方法直接展示广告
					mttRewardVideoAd.showRewardVideoAd(UnityPlayer.currentActivity);
				}
			});
		}
		else {
			// With no ad yet, this call only requests one; the caller must call again after it
			// loads.
			loadAd(codeId, 2);
		}
    }

	/**
	 * Every caller passes the same code id and orientation value; the result arrives
	 * asynchronously in the listener below.
	 */
	private void loadAd(final String codeId, int orientation) {
		//step4:创建广告请求参数AdSlot
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(codeId)
				.setSupportDeepLink(true)
				.setRewardName("金币") //奖励的名称
				.setRewardAmount(3)  //奖励的数量
				.setUserID("user123")//用户id
				.setMediaExtra("media_extra") //附加参数
				.setOrientation(orientation) //期望视频的播放方向
				.build();

		//step5:请求广告
		mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				// Failures are only logged; the stored ad stays null.
				Log.w("DML", "onError==code=" + code + ",message=" + message);
			}

			//视频资源缓存到本地的回调
			@Override
			public void onRewardVideoCached() {
			}

			//视频广告的素材加载完毕的回调
			@Override
			public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
				// The ad is stored before the listeners are set, so the loader thread may stop as
				// soon as this write is seen.
				mttRewardVideoAd = ad;
				mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

					@Override
					public void onAdShow() {
					}

					@Override
					public void onAdVideoBarClick() {
					}

					//视频广告关闭回调
					@Override
					public void onAdClose() {	
						// Clearing and reloading after each close keeps a fresh ad ready for the
						// next showIncentivizeAds call.
						mttRewardVideoAd = null;
						loadAd(codeId, 2);
					}

					//视频广告播放完成回调
					@Override
					public void onVideoComplete() {

					}

					@Override
					public void onVideoError() {
						// Unity is told the ad failed, then a replacement is requested.
						UnityPlayer.UnitySendMessage("AdManager", "GetAdComplete", "-1");
						mttRewardVideoAd = null;
						loadAd(codeId, 2);
					}

					//视频广告奖励回调
					@Override
					public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
						// Only a verified reward is reported; a refused verification sends nothing
						// to Unity.
						if (rewardVerify) {
							UnityPlayer.UnitySendMessage("AdManager", "GetAdComplete", "0");
						} 
					}

					//视频广告播放跳过回调
					@Override
					public void onSkippedVideo() {
						// A skip is reported as "1" and the ad is replaced.
						UnityPlayer.UnitySendMessage("AdManager", "GetAdComplete", "1");
						mttRewardVideoAd = null;
						loadAd(codeId, 2);
					}

				});
				mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
					@Override
					public void onIdle() {
						mHasShowDownloadActive = false;
					}

					@Override
					public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

						Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

						// The flag is set only on the first progress callback of a download.
						if (!mHasShowDownloadActive) {
							mHasShowDownloadActive = true;
						}
					}

					@Override
					public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
					}

					@Override
					public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
					}

					@Override
					public void onInstalled(String fileName, String appName) {
					}

					@Override
					public void onDownloadFinished(long totalBytes, String fileName, String appName) {
					}
				});
			}
		});
	}
}
