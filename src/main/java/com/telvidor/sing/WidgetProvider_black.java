package com.telvidor.sing;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telvidor.utils.AES256CipherUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.TripleDesUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Home-screen widget for the black theme. All state is static, so every placed instance shares the
 * same counts, flags and RemoteViews. The fetch callbacks also write the counts into
 * WidgetProvider_white, so both themes show the same numbers.
 */
public class WidgetProvider_black extends AppWidgetProvider {

	private static final String TAG = "WidgetProvider_black";

	public static String mailCount = " 0 ";
	public static String approvalCount = " 0 ";
	public static String scheduleCount = " 0 ";
	public static String noticeCount = " 0 ";
	public static boolean hasUserInfo = true;
	public static int widgetHeight;
	public static float textSize = 14.0f;
	public static boolean refreshCheck = false;

	private static final String ACTION_PORTAL_BUTTON = "com.telvidor.sing.PORTAL";
	private static final String ACTION_MAIL_BUTTON = "com.telvidor.sing.MAIL";
	private static final String ACTION_APPROVAL_BUTTON = "com.telvidor.sing.APPROVAL";
	private static final String ACTION_SCHEDULE_BUTTON = "com.telvidor.sing.SCHEDULE";
	private static final String ACTION_NOTICE_BUTTON = "com.telvidor.sing.NOTICE";
	private static final String ACTION_ORG_BUTTON = "com.telvidor.sing.ORG";
	private static final String ACTION_CONFIG_BUTTON = "com.telvidor.sing.CONFIG";

	private static final String ACTION_REFRESH_BUTTON = "com.telvidor.sing.REFRESH_BLACK";

    public static AppWidgetManager appWidgetManager;
    public static int[] appWidgets;
    public static ComponentName thisAppWidget;

	public static SharedPreferences sharedPreferences = null;
	
	public static RemoteViews views;
	
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		// 위젯 기본 사이즈
		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

		MOUtils.WriteLog(TAG, "minWidth : " + minWidth + " / minHeight : " + minHeight);
		MOUtils.WriteLog(TAG, "maxWidth : " + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) + " / maxHeight : " + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));

		widgetHeight = minHeight;
		
		// 위젯정보 서버에서 가져오기
		String widgetUserInfo = getWidgetCountInfoFromServer(context);
		
		// On the very first build, the login notice and menus keep the layout's default
		// visibility, and hasUserInfo is left unchanged.
		if(views == null) {
			// Option sizes are in dp. A minHeight of 180 selects the full layout; 144 or less (for
			// example 110) selects the simple one.
			if (widgetHeight > 144) {
				views = new RemoteViews(context.getPackageName(), R.layout.app_widget_black);
			} else {
				views = new RemoteViews(context.getPackageName(), R.layout.app_widget_black_simple);
			}
		} else {
			if (widgetHeight > 144) {
				views = new RemoteViews(context.getPackageName(), R.layout.app_widget_black);
				if(widgetUserInfo.equalsIgnoreCase("error")) {
					hasUserInfo = false;
					views.setViewVisibility(R.id.lyLoginNotice, View.VISIBLE);
					views.setViewVisibility(R.id.lyIconMenu, View.GONE);
					views.setViewVisibility(R.id.lyBottomMenu, View.GONE);
				} else {
					hasUserInfo = true;
					views.setViewVisibility(R.id.lyLoginNotice, View.GONE);
					views.setViewVisibility(R.id.lyIconMenu, View.VISIBLE);
					views.setViewVisibility(R.id.lyBottomMenu, View.VISIBLE);
				}
			} else {
				// The simple layout hides lyBottomMenu even when the user is logged in.
				views = new RemoteViews(context.getPackageName(), R.layout.app_widget_black_simple);
				if(widgetUserInfo.equalsIgnoreCase("error")) {
					hasUserInfo = false;
					views.setViewVisibility(R.id.lyLoginNotice, View.VISIBLE);
					views.setViewVisibility(R.id.lyIconMenu, View.GONE);
					views.setViewVisibility(R.id.lyBottomMenu, View.GONE);
				} else {
					hasUserInfo = true;
					views.setViewVisibility(R.id.lyLoginNotice, View.GONE);
					views.setViewVisibility(R.id.lyIconMenu, View.VISIBLE);
					views.setViewVisibility(R.id.lyBottomMenu, View.GONE);
				}
			}
			MOUtils.WriteLog(TAG, "updateAppWidget - hasUserInfo = "+hasUserInfo);
		}
		
		if(refreshCheck) {
			views.setViewVisibility(R.id.progressBarLL, View.VISIBLE);
			views.setViewVisibility(R.id.btnRefresh, View.INVISIBLE);
		} else {
			views.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
			views.setViewVisibility(R.id.progressBarLL, View.INVISIBLE);
		}
		
		views.setTextColor(R.id.txMail, Color.WHITE);
		views.setTextViewTextSize(R.id.txMail, TypedValue.COMPLEX_UNIT_DIP, textSize);
		views.setViewPadding(R.id.txMail, 8, 8, 8, 8);
		views.setTextViewText(R.id.txMail, "메일");
		views.setTextColor(R.id.txApproval, Color.WHITE);
		views.setTextViewTextSize(R.id.txApproval, TypedValue.COMPLEX_UNIT_DIP, textSize);
		views.setViewPadding(R.id.txApproval, 8, 8, 8, 8);
		views.setTextViewText(R.id.txApproval, "미결함");
		views.setTextColor(R.id.txSchedule, Color.WHITE);
		views.setTextViewTextSize(R.id.txSchedule, TypedValue.COMPLEX_UNIT_DIP, textSize);
		views.setViewPadding(R.id.txSchedule, 8, 8, 8, 8);
		views.setTextViewText(R.id.txSchedule, "일정");
		views.setTextColor(R.id.txNotice, Color.WHITE);
		views.setTextViewTextSize(R.id.txNotice, TypedValue.COMPLEX_UNIT_DIP, textSize);
		views.setViewPadding(R.id.txNotice, 8, 8, 8, 8);
		views.setTextViewText(R.id.txNotice, "알림");
		// The initial values already carry spaces, so the starting text is "  0  " (two spaces on
		// each side).
		views.setTextViewText(R.id.tvMailCount, " "+mailCount+" ");
		views.setTextViewText(R.id.tvApprovalCount, " "+approvalCount+" ");
		views.setTextViewText(R.id.tvScheduleCount, " "+scheduleCount+" ");
		views.setTextViewText(R.id.tvNoticeCount, " "+noticeCount+" ");
		
		// 메일 바로가기 - 버튼을 누르면 MainActivity의 액션을 호출한다
		Intent mailIntent = new Intent(ACTION_MAIL_BUTTON);
		mailIntent.putExtra("widget", "mail");
		mailIntent.setComponent(new ComponentName(context, MainActivity.class));
		// Every activity PendingIntent uses request code 0. They stay distinct only because their
		// Intents differ in action or category; extras are ignored when PendingIntents are
		// matched. If two Intents become equal, FLAG_UPDATE_CURRENT makes the later one overwrite
		// the earlier one's "widget" extra.
		PendingIntent mailPendingIntent = PendingIntent.getActivity(context, 0, mailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.lyMail, mailPendingIntent);

		// 미결함 바로가기 - 버튼을 누르면 MainActivity의 액션을 호출한다
		Intent approvalIntent = new Intent(ACTION_APPROVAL_BUTTON);
		approvalIntent.putExtra("widget", "approval");
		approvalIntent.setComponent(new ComponentName(context, MainActivity.class));
		PendingIntent approvalPendingIntent = PendingIntent.getActivity(context, 0, approvalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.lyApproval, approvalPendingIntent);

		// 일정 바로가기 - 버튼을 누르면 MainActivity의 액션을 호출한다
		Intent scheduleIntent = new Intent(ACTION_SCHEDULE_BUTTON);
		scheduleIntent.putExtra("widget", "schedule");
		scheduleIntent.setComponent(new ComponentName(context, MainActivity.class));
		PendingIntent schedulePendingIntent = PendingIntent.getActivity(context, 0, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.lySchedule, schedulePendingIntent);

		// 알림 바로가기 - 버튼을 누르면 MainActivity의 액션을 호출한다
		Intent noticeIntent = new Intent(ACTION_NOTICE_BUTTON);
		noticeIntent.putExtra("widget", "notice");
		noticeIntent.setComponent(new ComponentName(context, MainActivity.class));
		PendingIntent noticePendingIntent = PendingIntent.getActivity(context, 0, noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.lyNotice, noticePendingIntent);

		// 포탈 바로가기 - 버튼을 누르면 MainActivity의 액션을 호출한다
		Intent portalIntent = new Intent(ACTION_PORTAL_BUTTON);
		portalIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		portalIntent.setComponent(new ComponentName(context, MainActivity.class));
		PendingIntent portalPendingIntent = PendingIntent.getActivity(context, 0, portalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnPortal, portalPendingIntent);

		// 조직 바로가기 - 버튼을 누르면 MainActivity의 액션을 호출한다
		Intent orgIntent = new Intent(ACTION_ORG_BUTTON);
		orgIntent.putExtra("widget", "org");
		orgIntent.setComponent(new ComponentName(context, MainActivity.class));
		PendingIntent orgPendingIntent = PendingIntent.getActivity(context, 0, orgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnOrg, orgPendingIntent);

		// 설정 바로가기 - 버튼을 누르면 MainActivity의 액션을 호출한다
		Intent configIntent = new Intent(ACTION_CONFIG_BUTTON);
		configIntent.putExtra("widget", "config");
		configIntent.setComponent(new ComponentName(context, MainActivity.class));
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnConfig, configPendingIntent);

		// 새로고침 - 버튼을 누르면 이 클래스에서 액션을 호출한다 
		Intent refreshIntent = new Intent(context, WidgetProvider_black.class);
		refreshIntent.setAction(ACTION_REFRESH_BUTTON);
		// This is an explicit broadcast back to this class. onReceive routes REFRESH_BLACK to
		// onUpdate for every instance.
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnRefresh, refreshPendingIntent);

		// 로그인 안내 - 버튼을 누르면 MainActivity를 호출한다
		Intent loginIntent = new Intent(ACTION_NOTICE_BUTTON);
		loginIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		loginIntent.putExtra("widget", "app");
		loginIntent.setComponent(new ComponentName(context, MainActivity.class));
		PendingIntent loginPendingIntent = PendingIntent.getActivity(context, 0, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.tvCheckLogin, loginPendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}
	
	// 카운트 표시
	@SuppressWarnings("unused")
	static void updateViewAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		// 위젯 기본 사이즈
		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

		widgetHeight = minHeight;
		
		views.setTextViewText(R.id.tvMailCount, " "+mailCount+" ");
		views.setTextViewText(R.id.tvApprovalCount, " "+approvalCount+" ");
		views.setTextViewText(R.id.tvScheduleCount, " "+scheduleCount+" ");
		views.setTextViewText(R.id.tvNoticeCount, " "+noticeCount+" ");
		
		if(refreshCheck) {
			views.setViewVisibility(R.id.progressBarLL, View.VISIBLE);
			views.setViewVisibility(R.id.btnRefresh, View.INVISIBLE);
		} else {
			views.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
			views.setViewVisibility(R.id.progressBarLL, View.INVISIBLE);
		}
		
		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	@Override
    public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches to onEnabled/onUpdate before the statics below are refreshed.
		// Those callbacks therefore see the values left by an earlier broadcast.
		super.onReceive(context, intent);

		// Refreshed on every broadcast because the delayed fetch callbacks and stopWidgetRefresh
		// read these statics, and they redraw every id in appWidgets.
		appWidgetManager = AppWidgetManager.getInstance(context);
	    thisAppWidget = new ComponentName(context.getPackageName(), WidgetProvider_black.class.getName());
	    appWidgets = appWidgetManager.getAppWidgetIds(thisAppWidget);

		final String action = intent.getAction();
		switch (action) {
			case ACTION_REFRESH_BUTTON:
				onUpdate(context, appWidgetManager, appWidgets);
				break;
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Opened once and cached for the whole process.
		if (sharedPreferences == null) {
			sharedPreferences = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
		}
		// Update each of the widgets
		if (appWidgetIds != null) {
			// Each id triggers its own server request through updateAppWidget, so three placed
			// widgets mean three requests.
			for (int appWidgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		}
	}

	@Override
	public void onEnabled(Context context) {
		hasUserInfo = false;
		
		// The manager and ids passed here are the static ones; onUpdate does nothing if the ids
		// are null.
		onUpdate(context, appWidgetManager, appWidgets);
	}

	@Override
	public void onDisabled(Context context) {
	}

	@SuppressLint("NewApi")
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	    thisAppWidget = new ComponentName(context.getPackageName(), WidgetProvider_black.class.getName());
	    appWidgets = mgr.getAppWidgetIds(thisAppWidget);

		// 위젯 기본 사이즈
	    int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
	    int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		
	    // Not logged in: first show the login notice on the current views, then rebuild every
	    // instance through onUpdate. Requires views to be non-null.
	    if(!hasUserInfo) {
			views.setViewVisibility(R.id.lyLoginNotice, View.VISIBLE);
			views.setViewVisibility(R.id.lyIconMenu, View.GONE);
			views.setViewVisibility(R.id.lyBottomMenu, View.GONE);
			
			// Instruct the widget manager to update the widget
			mgr.updateAppWidget(appWidgetId, views);
			onUpdate(context, mgr, mgr.getAppWidgetIds(thisAppWidget));
	    } else {
	    	try {
				// Logged in: the layout is chosen from the new minHeight. onUpdate then rebuilds
				// it again from the stored options.
				if (minHeight > 144) {
					views = new RemoteViews(context.getPackageName(), R.layout.app_widget_black);
				} else {
					views = new RemoteViews(context.getPackageName(), R.layout.app_widget_black_simple);
				}
				
				// Instruct the widget manager to update the widget
				mgr.updateAppWidget(appWidgetId, views);
				onUpdate(context, mgr, mgr.getAppWidgetIds(thisAppWidget));
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		MOUtils.WriteLog(TAG, "onAppWidgetOptionsChanged Exception - " + e);
	    	}
	    }
	}

	/**
	 * Sets refreshCheck to true. It returns "error" when gw_server or the user info is "NA".
	 * Otherwise it returns "" and, once the token is built, posts the request. new Handler() binds
	 * to the calling thread's Looper, so the request runs on that thread 500 ms later.
	 */
	public static String getWidgetCountInfoFromServer(Context context) {
	
		MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer() called");

		refreshCheck = true;

		if (sharedPreferences == null) {
			sharedPreferences = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
		}
		String mobileUrl = sharedPreferences.getString("gw_server", "NA");
		MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - mobileUrl : " + mobileUrl);

		String getUrl = "";
		if (mobileUrl.equals("NA")) {
			MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - 모바일오피스 URL 없음");
			refreshCheck = false;
			printToastMessage(context, "그룹웨어 로그인이 필요합니다.");
			return "error";
			
		} else {
			
			// For any platform other than "cp" (case-insensitive), getUrl stays empty.
			if (context.getString(R.string.app_platform).equalsIgnoreCase("cp")) {
				getUrl = mobileUrl + context.getString(R.string.cp_url_gw_widget);
			}

			MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - getUrl : " + getUrl);

	        String widgetUserInfo = MOUtils.GetUserInfoNew(context);

	        if ( widgetUserInfo.equals("NA") ) {
	        	refreshCheck = false;
	        	if (views != null) {
	    			views.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
	    			views.setViewVisibility(R.id.progressBarLL, View.INVISIBLE);
	        	}
	        	printToastMessage(context, "그룹웨어 로그인이 필요합니다.");
	        	return "error";
	        } else {
	        	String sEncToken = "";
	    		try {
	    			// The timestamp is fixed to GMT+09:00. Calendar.MONTH is zero-based, so index
	    			// 2 becomes "03". The result has the form yyyy-MM-dd_HHmmss, each field
	    			// zero-padded by DigitFill(value, 2).
	    			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));

	    			String nowDay = cal.get(Calendar.YEAR) + "-" + MOUtils.DigitFill(cal.get(Calendar.MONTH) + 1, 2) + "-" + MOUtils.DigitFill(cal.get(Calendar.DAY_OF_MONTH), 2);
	    			String currentTime = MOUtils.DigitFill(cal.get(Calendar.HOUR_OF_DAY), 2) + MOUtils.DigitFill(cal.get(Calendar.MINUTE), 2) + MOUtils.DigitFill(cal.get(Calendar.SECOND), 2);

	    			// Token layout: "||lang|deviceId|date_time|package|userInfo|". It starts with
	    			// two separators and ends with one.
	    			String sPlainToken = "||";

	    			String languagecode = MOUtils.GetAppLanguageCode(context);
	    			sPlainToken += languagecode;

	    			String android_id = sharedPreferences.getString("device_id", "NA");
	    			sPlainToken += "|" + android_id;
	    			sPlainToken += "|" + nowDay + "_" + currentTime;
	    			sPlainToken += "|" + context.getPackageName();
	    			sPlainToken += "|"+ widgetUserInfo + "|";
	    			MOUtils.WriteLog(TAG, "GetMobileToken> length : " + sPlainToken.length());

	    			String enc_key = MOUtils.GetGWInfo(context, 0);
	    			String initialVector = MOUtils.GetGWInfo(context, 1);
	    			String enc_iv = MOUtils.GetGWInfo(context, 2);

	    			// This match is case-sensitive: only exactly "CP" or "MP" produces a token.
	    			// The checks elsewhere use equalsIgnoreCase. Line separators are stripped from
	    			// the AES output so it fits on one line inside the request body.
	    			switch (context.getString(R.string.app_platform)) {
			    		case "CP":
			    			sEncToken = AES256CipherUtils.AES_Encode(sPlainToken, enc_key, initialVector).replaceAll(System.getProperty("line.separator"), "");
				    		break;
				    	case "MP":
				    		sEncToken = new TripleDesUtils(enc_iv, initialVector).encryptText(sPlainToken);
				    		break;
			    	}
	            	
                    MOUtils.WriteLog(TAG, "GetMobileToken > widgetUserInfo : ****");
					MOUtils.WriteLog(TAG, "GetMobileToken > sEncToken : " + (sEncToken == null || sEncToken.isEmpty() ? "empty" : "****"));
	    		} catch (Exception e) {
	    			MOUtils.WriteLog(TAG, "GetMobileToken-CATCH: " + e.toString());
					stopWidgetRefresh(context, 1);
					// No request without a token: the caller draws the refresh button.
					return "";
	            }
	    		
	    		Handler notifyHandle = new Handler();
				if (context.getString(R.string.app_platform).equalsIgnoreCase("cp")) {
					final String finalTokenForWidget = sEncToken;
					final String url = getUrl;
					notifyHandle.postDelayed(new Runnable() {
						@Override
						public void run() {
							String sPost = "";
							sPost += "{";
							// The request body is built by hand: keys are unquoted and the token
							// is inserted as-is between the quotes.
							sPost += "menuListStr:\"Mail;Approval;Schedule;Integrated;\",";
							sPost += "WidgetInfo:\"" + finalTokenForWidget + "\"";
							sPost += "}";
							MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - sPost length : " + sPost.length());
							String sRet = MOUtils.HttpPostRequestEncForWidget(url, sPost);
							MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - sRet : " + sRet);
							try {
								JSONObject jsonRet = new JSONObject(sRet);
								MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - jsonRet : " + jsonRet);
								// A missing key or a status other than SUCCESS ends the refresh
								// with code 1, as a failed web-service call does.
								if (jsonRet.has("status") && jsonRet.has("countObj")) {
									if (!jsonRet.getString("status").equals("SUCCESS")) {
										MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - status : " + jsonRet.getString("status"));
										stopWidgetRefresh(context, 1);
									} else {
										hasUserInfo = true;
										JSONObject countObj = jsonRet.getJSONObject("countObj");
										MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-jsonRet Mail : " + Integer.valueOf(countObj.getString("Mail")));
										MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-jsonRet Approval : " + Integer.valueOf(countObj.getString("Approval")));
										MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-jsonRet Schedule : " + Integer.valueOf(countObj.getString("Schedule")));
										MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-jsonRet Integrated : " + Integer.valueOf(countObj.getString("Integrated")));
										int r_mail = Integer.valueOf(countObj.getString("Mail"));
										int r_approval = Integer.valueOf(countObj.getString("Approval"));
										int r_schedule = Integer.valueOf(countObj.getString("Schedule"));
										int r_notice = Integer.valueOf(countObj.getString("Integrated"));

										String r_mail_stype = String.valueOf(r_mail);
										String r_approval_stype = String.valueOf(r_approval);
										String r_schedule_stype = String.valueOf(r_schedule);
										String r_notice_stype = String.valueOf(r_notice);
										
										// Counts above 99 are capped for display: 150 becomes
										// "99+", while 99 stays "99".
										if(r_mail > 99) {
											r_mail_stype = "99+";
										}
										if(r_approval > 99) {
											r_approval_stype = "99+";
										}
										if(r_schedule > 99) {
											r_schedule_stype = "99+";
										}
										if(r_notice > 99) {
											r_notice_stype = "99+";
										}
										
										// Mirrors the counts into the white-theme widget so both
										// themes agree.
										WidgetProvider_white.mailCount = r_mail_stype;
										WidgetProvider_white.approvalCount = r_approval_stype;
										WidgetProvider_white.scheduleCount = r_schedule_stype;
										WidgetProvider_white.noticeCount = r_notice_stype;
										mailCount = r_mail_stype;
										approvalCount = r_approval_stype;
										scheduleCount = r_schedule_stype;
										noticeCount = r_notice_stype;
										MOUtils.WriteLog(TAG, "updateViewAppWidget called");
										refreshCheck = false;
										for (int appWidgetId : appWidgets) {
											updateViewAppWidget(context, appWidgetManager, appWidgetId);
										}
									}
								} else {
									stopWidgetRefresh(context, 1);
								}
							} catch (Exception e) {
								MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-Exception: " + e.toString());
								stopWidgetRefresh(context, 2);
							}
						}
					}, 500);
	
				} else {
					final String url = getUrl;
					final String tokenForMPWidget = sEncToken;
					notifyHandle.postDelayed(new Runnable() {
						@Override
						public void run() {
							String sRet = MOUtils.CallWebService(context, url, tokenForMPWidget);
							MOUtils.WriteLog(TAG, "CallWebService | sRet : " + sRet);
							// Any reply containing "ERROR" counts as a failure (code 1).
							if(sRet.contains("ERROR")) {
								MOUtils.WriteLog(TAG, "CallWebService Failed | result : " + sRet);
								stopWidgetRefresh(context, 1);
							} else {
								try {
									hasUserInfo = true;
									// The expected reply is "mail|approval|schedule|notice". For
									// example, "3|120|0|7" displays as "3", "99+", "0", "7". Fewer
									// than four parts or a non-numeric part throws and ends in
									// code 2.
									String[] tokens = sRet.split("\\|");
									int r_mail = Integer.valueOf(tokens[0]);
									int r_approval = Integer.valueOf(tokens[1]);
									int r_schedule = Integer.valueOf(tokens[2]);
									int r_notice = Integer.valueOf(tokens[3]);
									MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-sRet Mail : " + r_mail);
									MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-sRet Approval : " + r_approval);
									MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-sRet Schedule : " + r_schedule);
									MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-sRet Integrated : " + r_notice);

									String r_mail_stype = String.valueOf(r_mail);
									String r_approval_stype = String.valueOf(r_approval);
									String r_schedule_stype = String.valueOf(r_schedule);
									String r_notice_stype = String.valueOf(r_notice);

									if(r_mail > 99) {
										r_mail_stype = "99+";
									}
									if(r_approval > 99) {
										r_approval_stype = "99+";
									}
									if(r_schedule > 99) {
										r_schedule_stype = "99+";
									}
									if(r_notice > 99) {
										r_notice_stype = "99+";
									}

									WidgetProvider_white.mailCount = r_mail_stype;
									WidgetProvider_white.approvalCount = r_approval_stype;
									WidgetProvider_white.scheduleCount = r_schedule_stype;
									WidgetProvider_white.noticeCount = r_notice_stype;
									mailCount = r_mail_stype;
									approvalCount = r_approval_stype;
									scheduleCount = r_schedule_stype;
									noticeCount = r_notice_stype;
									MOUtils.WriteLog(TAG, "updateViewAppWidget called");
									refreshCheck = false;
									for (int appWidgetId : appWidgets) {
										updateViewAppWidget(context, appWidgetManager, appWidgetId);
									}
								} catch (Exception e) {
									MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-Exception: " + e.toString());
									stopWidgetRefresh(context, 2);
								}
					        }
						}
					}, 500);
				}
	        }
	        
			// Always "" here, because the counts arrive later through the posted Runnable.
			return "";
		}
	}

	// 새로고침을 중단하고 오류 메시지를 표시한다
	private static void stopWidgetRefresh(Context context, int errorCode) {
		refreshCheck = false;
		final String finalToastMsg = context.getString(R.string.appwidget_refresh_error)+"("+errorCode+")";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, finalToastMsg, Toast.LENGTH_SHORT).show();
			}
		});
		// On the first update the views and statics are not set yet; updateAppWidget draws then.
		if (views != null && appWidgetManager != null) {
			for (int appWidgetId : appWidgets) {
				updateViewAppWidget(context, appWidgetManager, appWidgetId);
			}
		}
	}

	/**
	 * Posting to the main Looper lets this be called from any thread.
	 */
	private static void printToastMessage(Context context, final String finalToastMsg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, finalToastMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
