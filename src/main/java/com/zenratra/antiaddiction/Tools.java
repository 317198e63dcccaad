/*
 * Client-side limits on play time and spending, tied to a server account made from a name and ID
 * card. reg posts a protobuf request, caches the returned user id and then calls login. login
 * loads the user type, remaining seconds and spending limits, and for restricted types schedules a
 * Timer that calls Listener.exit when the time runs out. The host app calls init first, then
 * onResume and onPause as it enters and leaves the foreground. onPause cancels the timer and
 * reports the seconds played, and onResume logs in again to get fresh limits. pay and canPay
 * compare spending against the limits the server returned.
 */
package com.zenratra.antiaddiction;

import android.content.Context;
import android.text.TextUtils;

import biz.AntiAddiction;

import com.common.utils.CacheUtils;
import com.common.utils.DLog;
import com.common.utils.http.Callback;
import com.common.utils.http.HttpUtils;
import com.common.utils.http.Request;
import com.common.utils.http.Response;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Tools {

	/**
	 * Stays null until reg or login sets it; timeReport and payReport return without sending
	 * anything while it is null.
	 */
	private String userId = null;
	/**
	 * A value of "0" marks an unrestricted user: no exit timer, no pay report, getAmount returns
	 * Integer.MAX_VALUE and canPay always returns true.
	 */
	private String userType = "";
	private int leftTime = -1;
	private int maxAmount = -1;
	private int leftAmount = -1;
	/**
	 * Money spent since the last successful login; it is subtracted from the server's leftAmount.
	 */
	private int amount = 0;

	private Timer mTimer;
	private TimerTask mTimerTask;
	private Listener listener = null;
	private boolean isFirstTime = false;
	private int playTime;
	private static Tools tools = null;
	private CacheUtils cacheUtils = null;
	private String pkgname = null;

	/**
	 * Must run before reg, isReg or onResume, because they use cacheUtils, which is null until
	 * this sets it.
	 */
	public void init(Context context) {
		cacheUtils = CacheUtils.get(context);
		this.pkgname = context.getPackageName();
	}

	public static Tools getInstane() {
		if (tools == null)
			tools = new Tools();
		return tools;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * 注册接口
	 * 
	 * @param username
	 *            用户名
	 * @param idCard
	 *            用户身份证号码
	 * @param bundleId
	 *            应用的包名
	 */
	public void reg(String username, String idCard, String bundleId) {
		AntiAddiction.RegReq regReq = AntiAddiction.RegReq.newBuilder().setUserName(username)
				.setIDCard(idCard).setBundleID(bundleId).build();
		Map<String, String> map = new HashMap<String, String>();
		map.put("Content-Type", "application/x-protobuff");
		HttpUtils.post(Constant.URL_REG, map, regReq.toByteArray(),
				new Callback() {
					@Override
					public void onFailure(Request request, IOException ioException) {
						if (listener != null)
							listener.regError();
						DLog.d("注册失败！不能登录.... 错误信息: " + ioException.getMessage());
					}
					@Override
					public void onResponse(Response response) {
						try {
							DLog.d("注册成功!");
							// A parse failure is passed to onFailure, so the listener still gets
							// regError.
							AntiAddiction.RegResp regResp = AntiAddiction.RegResp.parseFrom(response.responseContent);
							userType = regResp.getUserType();
							userId = regResp.getUserID();
							// This cached id is what isReg checks and what onResume uses to log in
							// again without registering.
							cacheUtils.put("zenratra_user_id",userId);
							if (listener != null)
								listener.regSuccess(userId);
							DLog.d("注册获得的数据: userType: " + userType + " userId: " + userId);
							login(userId);
						} catch (InvalidProtocolBufferException e) {
							e.printStackTrace();
							onFailure(null, e);
						}
					}
				});
	}

	public void login(String userId) {
		DLog.d("userId: " + userId);
		this.userId = userId; //重新赋值userId
		AntiAddiction.LoginReq loginReq = AntiAddiction.LoginReq.newBuilder().setUserID(userId).build();

		Map<String, String> map = new HashMap<String, String>();
		map.put("Content-Type", "application/x-protobuff");
		HttpUtils.post(Constant.URL_LOGIN, map, loginReq.toByteArray(),
				new Callback() {
					@Override
					public void onFailure(Request request, IOException ioException) {
						System.out.println("onFailure");
						if (listener != null)
							listener.loginError();
					}

					@Override
					public void onResponse(Response response) {
						System.out.println("onResponse");
						// Once a login response has arrived, onResume also resets resumeTime, and
						// the play period starts counting from here.
						isFirstTime = true;
						try {
							if (isFirstTime)
								resumeTime = System.currentTimeMillis() / 1000;
							AntiAddiction.LoginResp loginResp = AntiAddiction.LoginResp.parseFrom(response.responseContent);
							userType = loginResp.getUserType();
							leftTime = loginResp.getLeftTime();
							maxAmount = loginResp.getMaxAmount();
							leftAmount = loginResp.getLeftAmount();
							DLog.d("登录获得的数据: userType: " + userType
									+ " leftTime: " + leftTime + " maxAmount: " + maxAmount
									+ " leftAmount: " + leftAmount);
							// leftAmount has just been refreshed from the server, so local
							// spending starts again from zero.
							amount = 0;

							// A negative delay would make Timer.schedule throw
							// IllegalArgumentException.
							if(leftTime < 0){
								leftTime = 0;
							}
							if (listener != null)
								listener.loginSuccess();

							// Every onResume logs in again, so the old timer is cancelled to keep
							// exit timers from piling up.
							if (mTimer != null)
								mTimer.cancel();
							if (!TextUtils.isEmpty(userType)
									&& !"0".equals(userType)) {
								// 剩余时间用完后强制下线
								mTimerTask = new TimerTask() {
									public void run() {
										if (listener != null) {
											DLog.d("剩余时间已到启动强制下线！！ ");
											listener.exit();
										}
									}
								};
								mTimer = new Timer();
								// leftTime is in seconds; for example 1800 gives a 1,800,000 ms
								// delay, which is 30 minutes unless onPause cancels it first.
								mTimer.schedule(mTimerTask, leftTime * 1000);
							}
						} catch (InvalidProtocolBufferException e) {
							e.printStackTrace();
							onFailure(null, e);
						}
					}
				});
	}

	private void timeReport(int numTime) {
		DLog.d("使用时长上报timeReport！！ numTime= " + numTime);
		if(userId == null) {
			DLog.d("userId is null...return");
			return;
		}
		AntiAddiction.TimeReportReq timeReportReq = AntiAddiction.TimeReportReq.newBuilder()
				.setUserID(userId).setTime(numTime).build();

		Map<String, String> map = new HashMap<String, String>();
		map.put("Content-Type", "application/x-protobuff");
		HttpUtils
				.post(Constant.URL_TIMEREPORT, map,
						timeReportReq.toByteArray(), new Callback() {
							@Override
							public void onFailure(Request request, IOException ioException) {
							}

							@Override
							public void onResponse(Response response) {
							}
						});
	}

	public void pay(int money) {
		// amount grows for every user type, but only restricted types are reported to the server.
		amount += money;
		if (!TextUtils.isEmpty(userType) && !"0".equals(userType)) {
			payReport(money);
		}
	}

	private void payReport(int money) {
		DLog.d("未成年人,开始支付数据上报...");
		if(userId == null) {
			DLog.d("userId is null...return");
			return;
		}
		AntiAddiction.PayReportReq payReportReq = AntiAddiction.PayReportReq.newBuilder().setUserID(userId)
				.setPay(money).build();

		Map<String, String> map = new HashMap<String, String>();
		map.put("Content-Type", "application/x-protobuff");
		HttpUtils.post(Constant.URL_PAYREPORT, map,
				payReportReq.toByteArray(), new Callback() {
					@Override
					public void onFailure(Request request, IOException ioException) {
					}

					@Override
					public void onResponse(Response response) {
					}
				});
	}

	public int maxAmount() {
		return maxAmount;
	}

	public String userType() {
		return userType;
	}

	/**
	 * For example, leftAmount 100 and amount 30 return 70; before login leftAmount is -1, so this
	 * returns 0.
	 */
	public int getAmount() {
		if ("0".equals(userType)) {
			return Integer.MAX_VALUE;
		}
		if (leftAmount > 0)
			return leftAmount - amount;
		return 0;
	}

	/**
	 * For example, with maxAmount 50, leftAmount 100 and amount 70, 60 fails the single-payment
	 * cap and 40 fails because only 30 remains.
	 */
	public boolean canPay(int money) {
		if ("0".equals(userType))
			return true;
		if (money > maxAmount)
			return false;
		return leftAmount - amount >= money;
	}

	public boolean isReg() {
		String zenratra_user_id = cacheUtils.getString("zenratra_user_id");
		if(zenratra_user_id == null || TextUtils.isEmpty(zenratra_user_id)){
			return false;
		}
		return true;
	}

	/**
	 * login is asynchronous, so resumeTime is set here right away only if an earlier login already
	 * succeeded; otherwise the login response sets it.
	 */
	public void onResume(){
		String userId = cacheUtils.getString("zenratra_user_id");
		if(!TextUtils.isEmpty(userId))
			login(userId);

		if (isFirstTime)
			resumeTime = System.currentTimeMillis() / 1000;
	}

	/**
	 * Seconds since the epoch, the start of the current play period.
	 */
	private long resumeTime = 0;
	public void onPause(){
		if (!TextUtils.isEmpty(userType) && !"0".equals(userType)) {
			if (mTimer != null) {
				mTimer.cancel();
			}
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			// For example, resumeTime 1000 and current 1600 report 600 seconds played.
			long current = System.currentTimeMillis() / 1000;
			playTime = (int) (current - resumeTime);
			timeReport(playTime);
		}
	}
}
