/*
 * Runs the app's main screen. Two tabs swap a home fragment and a user fragment inside one
 * container, and a login panel can be laid over them. onCreate binds the injected views, builds
 * the tab lists, registers one broadcast receiver and may start a version check; onDestroy
 * unregisters that receiver. Most coordination with the fragments' pages travels through
 * string-action broadcasts, and the static myIndexActivity lets listeners and the handler reach
 * this instance. Results of login and of the version check come back from the async loaders as
 * messages to my_handler, which updates the panel, stored preferences and dialogs.
 */
package com.lannelor.yueke;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.yueke.asyn.AsynDataLoader;
import com.lannelor.yueke.asyn.AsynUserLoader;
import com.lannelor.yueke.bean.User;
import com.lannelor.yueke.bean.Version;
import com.lannelor.yueke.fragment.HomePageFragment;
import com.lannelor.yueke.fragment.UserPageFragment;
import com.lannelor.yueke.util.Common;
import com.lannelor.yueke.util.HttpDownloader;
import com.lannelor.yueke.util.StringUtils;
import com.lannelor.yueke.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Click names given in the annotations, such as "onBtnClick", "login" and "btnTitleBack", must
 * match public methods here that take a View. onCreate reads injected fields right after
 * setContentView, so it relies on them being bound by then.
 */
public class MainActivity extends FinalActivity {

	/**
	 * Assigned in onCreate and used as the context by preference calls, dialogs, listeners and the
	 * handler; it refers to the most recently created instance.
	 */
	public static MainActivity myIndexActivity = null;
	
	/**
	 * Height of the tab bar index_main, captured once after its first layout; the
	 * "main_top_tab_show" broadcast restores the bar to this height after a hide has set it to 0.
	 */
	public static int myTabHeight = 0;

	@ViewInject(id = R.id.index_layout)
	private FrameLayout index_layout;
	
	@ViewInject(click = "onBtnClick", id = R.id.index_rb_home)
	private RadioButton index_rb_home;

	@ViewInject(click = "onBtnClick", id = R.id.index_layout_home)
	private RelativeLayout index_layout_home;
	
	@ViewInject(click = "onBtnClick", id = R.id.index_rel_home)
	private LinearLayout index_rel_home;
	
	@ViewInject(click = "onBtnClick", id = R.id.index_textview_home)
	private TextView index_textview_home;
	
	@ViewInject(click = "onBtnClick", id = R.id.index_rb_user)
	private RadioButton index_rb_user;

	@ViewInject(click = "onBtnClick", id = R.id.index_layout_user)
	private RelativeLayout index_layout_user;
	
	@ViewInject(click = "onBtnClick", id = R.id.index_rel_user)
	private LinearLayout index_rel_user;
	
	@ViewInject(click = "onBtnClick", id = R.id.index_textview_user)
	private TextView index_textview_user;
	
	/**
	 * The four lists are parallel: position 0 holds home's pieces and position 1 holds the user
	 * tab's, and index selects from them.
	 */
	private List<Fragment> fragments;
	private List<RadioButton> buttons;
	private List<TextView> textviews;
	private List<RelativeLayout> relatives;

	private HomePageFragment homeFragment = null;
	private UserPageFragment userFragment = null;
	/**
	 * Position of the visible tab: 0 for home, 1 for user; setSelectBtn also treats 2 as home.
	 */
	public int index = 0;

	/**
	 * TIME_DIFF is in milliseconds and pairs with mLastBackTime in onKeyDown.
	 */
	private long mLastBackTime = 0;
	private long TIME_DIFF = 3 * 1000;
	/**
	 * Login progress dialog, shown by login and dismissed by my_handler on any message, by
	 * btnTitleBack and in onPause.
	 */
	private ProgressDialog mProgressDialog = null;

	public boolean isUploadVideoLooging = false;
	
	private ConnectivityManager connectivitymanager = null;
	public NetworkInfo networkinfo = null;
	public NetworkInfo wifinetinfo = null;
	
	public int isNoNetWorkCompanyUrlError = 1;
	
	/**
	 * Stops timeout dialogs from stacking: it is set when one opens and cleared when that dialog
	 * is cancelled or its button is pressed.
	 */
	public boolean isAppOverdueDialogShow = false;
	
	/**
	 * The "not logged in" prompt; any earlier one is dismissed before a new one replaces it.
	 */
	public AlertDialog m_alert = null;


	@ViewInject(id = R.id.index_main)
	private LinearLayout index_main;
	
	@ViewInject(click = "onBtnClick", id = R.id.index_img_home)
	public ImageView index_img_home;
	
	@ViewInject(click = "onBtnClick", id = R.id.index_img_user)
	public ImageView index_img_user;
	
	/**用户登录**/
	@ViewInject(id = R.id.userid)
	public EditText edit_userid;
	@ViewInject(id = R.id.userno)
	EditText edit_userno;
	@ViewInject(click = "login", id = R.id.login)
	Button btn_login;
	public AsynUserLoader myAsynUserLoader;
	public AsynDataLoader myAsynDataLoader;
	
	@ViewInject(click = "btnTitleBack", id = R.id.yong_title_back_button_view)
	View yong_title_back_button_view;
	@ViewInject(click = "btnClauseItem", id = R.id.no_bottom_text)
	TextView no_bottom_text;
	@ViewInject(id = R.id.yong_title_back_button)
	ImageView yong_title_back_button;
	
	
	@ViewInject(id = R.id.yong_title_text_tv)
	TextView yong_title_text_tv;
	
	
	@ViewInject(id = R.id.webview_loging)
	private ImageView webview_loging;
	
	/**
	 * Only while this is true do the tab show and hide broadcasts change the bar's height;
	 * onCreate sets it false and nothing in this class sets it true.
	 */
	public boolean isGotoLooging = false;
	
	@ViewInject(id = R.id.yong_login_layout)
	public RelativeLayout yong_page_login_layout;
	
	/**
	 * While above 0, the back key is forwarded as "home_webview_back" instead of counting toward
	 * exit; onCreate resets it to 0.
	 */
	public int webcount = 0;
	
	@ViewInject(id = R.id.read_data_back)
	public ImageView read_data_back;
	
	/**
	 * 程序启动时
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Must be assigned before anything below, since the preference helpers and listeners read
		// the static field rather than this.
		myIndexActivity = this;
		
		yong_title_text_tv.setText("登录");
		yong_title_back_button.setVisibility(View.VISIBLE);
		yong_title_back_button_view.setVisibility(View.VISIBLE);
		
		isGotoLooging = false;
		
		webcount = 0;
		
		// The tab lists have to exist before setSelectBtn or onBtnClick read them.
		addView();
		
		registeredBroadcast();//动态注册广播接收器
		
		// One-shot flag that my_handler stores as "1" after a successful login; on the next
		// creation the loading image is hidden at once, and clearing the flag lets later launches
		// show it again.
		String app_no_load_goto = Common.getParam(myIndexActivity,"app_no_load_goto");
		if(app_no_load_goto != null && app_no_load_goto.equals("1")){
			webview_loging.setVisibility(View.GONE);// 隐藏加载图片
			//清空
			Common.setUserParam(myIndexActivity,"app_no_load_goto","");
		}
		
		// Another one-shot flag, read and cleared here, so the login panel opens on this creation
		// only.
		String app_is_login_show = Common.getParam(myIndexActivity,"app_is_login_show");
		if(app_is_login_show != null && app_is_login_show.equals("1")){
			yong_page_login_layout.setVisibility(View.VISIBLE);
			//清空
			Common.setUserParam(myIndexActivity,"app_is_login_show","");
		}
		
		// The check runs on every creation until a 30000 message stores today's value from
		// TimeUtil.getSystemDataTime, or whenever the forced flag is "true"; a stored value equal
		// to today with the flag "false" skips the request.
		String strNewVersionTime = Common.get(myIndexActivity,"commonUserNewVersionTime");
		String app_upgrade_IsForced = Common.get(myIndexActivity,"app_upgrade_IsForced");
		if(!strNewVersionTime.equals(TimeUtil.getSystemDataTime()) || app_upgrade_IsForced.equals("true")){
			// The loader is created lazily and reused; login also reuses my_handler as its
			// callback.
			if(myAsynDataLoader == null){
				myAsynDataLoader = new AsynDataLoader(my_handler);
			}
			myAsynDataLoader.loadNewversion();
		}
		
		try{
			// The listener removes itself on the first layout pass, so the height is captured
			// once, before any hide broadcast can set it to 0.
			index_main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					index_main.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					myTabHeight = index_main.getMeasuredHeight();
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		// Hides the bottom clause text while the soft keyboard covers the window. With a root
		// height of 1920 and a visible bottom of 1100, the difference is 820, so the text hides; a
		// difference of 0 or less shows it.
		edit_userid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				// 获取当前界面可视部分
				myIndexActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				// 获取屏幕的高度
				int screenHeight = myIndexActivity.getWindow().getDecorView().getRootView().getHeight();
				// 此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 高度为0 键盘弹出的时候为一个正数
				int heightDifference = screenHeight - r.bottom;
				if(heightDifference > 0){
					no_bottom_text.setVisibility(View.GONE);
				}else{
					no_bottom_text.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The same check on the second field, so layout changes from either field update the text.
		edit_userno.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				// 获取当前界面可视部分
				myIndexActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				// 获取屏幕的高度
				int screenHeight = myIndexActivity.getWindow().getDecorView().getRootView().getHeight();
				// 此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 高度为0 键盘弹出的时候为一个正数
				int heightDifference = screenHeight - r.bottom;
				if(heightDifference > 0){
					no_bottom_text.setVisibility(View.GONE);
				}else{
					no_bottom_text.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Applies the saved reading colour and brightness after all views are bound.
		initReadData();

	}

	/**
	 * 绑定数据
	 */
	private void addView() {
		fragments = new ArrayList<Fragment>();
		buttons = new ArrayList<RadioButton>();
		textviews = new ArrayList<TextView>();
		relatives = new ArrayList<RelativeLayout>();

		homeFragment = new HomePageFragment();
		userFragment = new UserPageFragment();

		fragments.add(homeFragment);
		fragments.add(userFragment);

		buttons.add(index_rb_home);
		buttons.add(index_rb_user);
		
		textviews.add(index_textview_home);
		textviews.add(index_textview_user);
		
		relatives.add(index_layout_home);
		relatives.add(index_layout_user);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

		// homeFragment was created just above and is not yet added, so the add branch runs here.
		if (!homeFragment.isAdded()) {
			fragmentTransaction.add(R.id.index_layout, homeFragment, "homeFragment");
		} else {
			fragmentTransaction.hide(fragments.get(index)).show(homeFragment);
		}

		fragmentTransaction.commit();

		// Only home is added at start; the user fragment is added lazily on its first selection in
		// onBtnClick.
		index = 0;
		setSelectBtn();
	}

	/**
	 * Resets both tabs to unchecked with the default colour, then marks the tab at index. Index 2
	 * maps to home, so index must be 0, 1 or 2 for the list lookups.
	 */
	private void setSelectBtn() {

		index_rb_home.setChecked(false);
		index_rb_user.setChecked(false);
		
		if(index == 2){
			buttons.get(0).setChecked(true);
		}else{
			buttons.get(index).setChecked(true);
		}

		textviews.get(0).setTextColor(getResources().getColor(R.color.default_tab_default));
		textviews.get(1).setTextColor(getResources().getColor(R.color.default_tab_default));
		
		if(index == 2){
			textviews.get(0).setTextColor(getResources().getColor(R.color.default_tab_select));
		}else{
			textviews.get(index).setTextColor(getResources().getColor(R.color.default_tab_select));
		}
		

	}

	@SuppressLint("NewApi")
	public void onBtnClick(View v) {
		FragmentTransaction fragmentTransaction;
		// Four views per tab share this handler, so a click anywhere on a tab's area reaches one
		// case.
		switch (v.getId()) {
		
		case R.id.index_rel_home:
		case R.id.index_layout_home:
		case R.id.index_rb_home:
		case R.id.index_textview_home:
			

			fragmentTransaction = getFragmentManager().beginTransaction();

			// The fragment at the current index is hidden first; when home is already current this
			// hides and then shows the same fragment, so it stays visible.
			if (!homeFragment.isAdded()) {
				fragmentTransaction.hide(fragments.get(index)).add(R.id.index_layout, homeFragment, "homeFragment");
			} else {
				fragmentTransaction.hide(fragments.get(index)).show(homeFragment);
			}

			fragmentTransaction.commit();

			index = 0;

			setSelectBtn();
			
			index_img_home.setVisibility(View.GONE);

			break;
		case R.id.index_rel_user:
		case R.id.index_layout_user:
		case R.id.index_rb_user:
		case R.id.index_textview_user:
			
			// The user tab opens only when a stored user id is non-empty; otherwise the selection
			// is redrawn for the unchanged index and a login prompt appears.
			String strNewUserID = Common.get(myIndexActivity,"commonUserId");
			
			if(strNewUserID != null && !strNewUserID.equals("")){
				
				
				fragmentTransaction = getFragmentManager().beginTransaction();
				
				if (!userFragment.isAdded()) {
					fragmentTransaction.hide(fragments.get(index)).add(R.id.index_layout, userFragment, "userFragment");
				} else {
					fragmentTransaction.hide(fragments.get(index)).show(userFragment);
				}
				
				fragmentTransaction.commit();
				
				index = 1;
				
				setSelectBtn();
				
				index_img_user.setVisibility(View.GONE);
			}else{
				// Redraws the checked state so the user radio button, which the click may have
				// checked, returns to the current tab.
				setSelectBtn();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(myIndexActivity); 
				builder.setTitle("您还没有登录，确定要去登录吗?");
				// Confirming clears the stored user id, number and token, opens the login panel
				// and sends "f5_webview_load"; these are the same steps as the timeout dialog's
				// button.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if (m_alert != null) {
							m_alert.dismiss();
						}
						
						//清除用户信息
						Common.removePreference(myIndexActivity, "commonUserId");
						Common.removePreference(myIndexActivity, "commonUserNo");
						Common.removePreference(myIndexActivity, "commonApiAuthToken");
						
						yong_page_login_layout.setVisibility(View.VISIBLE);
						
						Intent f5intent = new Intent("f5_webview_load");
						myIndexActivity.sendBroadcast(f5intent);
						
					}  
				}); 
				builder.setNegativeButton("取消", null);
				// Dismissing any earlier prompt before creating the new one keeps at most one on
				// screen.
				if (m_alert != null) {
					m_alert.dismiss();
				}
				m_alert = builder.create();
				m_alert.show(); 
				
			}
		
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			//android监听返回键: 
			if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				// Example: a back press at 10000 ms shows the toast and stores 10000. Another at
				// 12500 is within 3000, so it goes to the default handling; one at 13500 would
				// toast again and store 13500.
				if (myIndexActivity.webcount > 0) {
					Intent intentBack = new Intent("home_webview_back");
					myIndexActivity.sendBroadcast(intentBack);
				} else {
					long now = new Date().getTime();
					if (now - mLastBackTime < TIME_DIFF) {
						return super.onKeyDown(keyCode, event);
					}
					mLastBackTime = now;
					Toast.makeText(this, "再按一次退出系统", Toast.LENGTH_SHORT).show();
				}
				// Returning true consumes the press in both the forwarding and the toast cases.
				return true;
			}
			break;

		default:
			break;
			
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * 注册广播接收器(动态)
	 */
	public void registeredBroadcast() {
		// 注册
		IntentFilter filter = new IntentFilter();

		// Only these actions reach the receiver; actions this class sends itself, such as
		// "f5_webview_load" or "go_clause_load", are not among them.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// 网络状态改变时接收广播
		// 自定义用户登录超时广播
		filter.addAction(Common.com_lannelor_yong_frame_user_overdue);
		
		filter.addAction("tel_openPhone");
		filter.addAction("close_webviewLogingImg");
		
		filter.addAction("main_top_tab_show");
		filter.addAction("main_top_tab_hide");
		
		filter.addAction("page_login_show");
		
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		// 设置优先级
		filter.setPriority(2);

		// 只收本应用和系统的广播
		if (Build.VERSION.SDK_INT >= 33) {
			// From API 33 the receiver is registered as not exported; below that, only senders
			// holding the permission named by the Common constant are delivered.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, Common.com_lannelor_yong_broadcast_permission, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
		// Closes a still-showing login progress dialog when the screen leaves the foreground.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * 页面被杀时，广播也要清除
	 */
	@Override
	protected void onDestroy() {
		// 销毁广播
		unregisterReceiver(receiver);
		// The receiver from registeredBroadcast is released just above, before super, so each
		// creation's registration gets one removal.
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 自定义接收器广播
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Actions are tested in turn through nested else branches; the first match runs, and
			// an action matching none has no effect.
			if (intent.getAction().equals("close_webviewLogingImg")) {
				
				// Waits 200 ms before hiding the loading image, on a Handler bound to the main
				// thread where the receiver runs.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						webview_loging.setVisibility(View.GONE);// 延迟隐藏加载图片
					}
				},200);
				
			} else {
				if (intent.getAction().equals(Common.com_lannelor_yong_frame_user_overdue)) {
					// Only the first timeout broadcast opens a dialog; later ones are ignored
					// until the flag is cleared.
					if (!isAppOverdueDialogShow) {
						isAppOverdueDialogShow = true;
						String strMsg = intent.getStringExtra("msg");
						showAppOverdueDialog(intent.getAction(),strMsg);
					}
					
				} else {
					if (intent.getAction().equals("tel_openPhone")) {
						String strphone = intent.getStringExtra("tel");
						// The number comes from the "tel" extra placed after "tel:", so an extra
						// of 12345 becomes tel:12345, and ACTION_CALL places the call directly.
						startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strphone)));
					} else {
						if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
							
							// Only stores the mobile and Wi-Fi NetworkInfo in public fields for
							// other code to read; nothing here acts on them.
							connectivitymanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
							networkinfo = connectivitymanager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
							wifinetinfo = connectivitymanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
							
						} else {
							if(intent.getAction().equals("main_top_tab_show")){
								
								if(myIndexActivity.isGotoLooging){
									// A show broadcast restores myTabHeight, while a hide
									// broadcast sets the height to 0.
									RelativeLayout.LayoutParams linearParamsView = (RelativeLayout.LayoutParams) index_main.getLayoutParams();
									linearParamsView.height = myTabHeight;
									index_main.setLayoutParams(linearParamsView);
								}
								
							}else{
								if(intent.getAction().equals("main_top_tab_hide")){
									if(myIndexActivity.isGotoLooging){
										RelativeLayout.LayoutParams linearParamsView = (RelativeLayout.LayoutParams) index_main.getLayoutParams();
										linearParamsView.height = 0;
										index_main.setLayoutParams(linearParamsView);
									}
								}else{
									if(intent.getAction().equals("page_login_show")){
										yong_page_login_layout.setVisibility(View.VISIBLE);
									}
								}
							}
							
						}
					}
				}
			}
		}
	};
	
	/**
	 * 登录超时对话框
	 * @param strAction
	 */
	public void showAppOverdueDialog(String strAction,String strMsg) {
		// Builds the timeout dialog from a custom layout. The message is the "msg" extra followed
		// by a fixed suffix, so a missing extra yields "null" before the suffix.
		View view = LayoutInflater.from(myIndexActivity).inflate(R.layout.dialog_loginoverdue, null);
		final Dialog dia = new Dialog(myIndexActivity, R.style.dialogTheme);
		dia.setContentView(view);
		dia.show();
		// 用返回键关掉时, 以后的登录超时还要提示
		dia.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isAppOverdueDialogShow = false;
			}
		});

		TextView textView = view.findViewById(R.id.dialog_message);
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		textView.setText(strMsg+"，需要重新登录");

		((Button) view.findViewById(R.id.dialog_btn_ok)).setText("重新登录");
		view.findViewById(R.id.dialog_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if (dia != null) {
						dia.dismiss();
					}
					// The button path does not fire the cancel listener, so the flag is cleared
					// here as well.
					isAppOverdueDialogShow = false;
					
					//清除用户信息
					Common.removePreference(myIndexActivity, "commonUserId");
					Common.removePreference(myIndexActivity, "commonUserNo");
					Common.removePreference(myIndexActivity, "commonApiAuthToken");
					
					yong_page_login_layout.setVisibility(View.VISIBLE);
					
					Intent f5intent = new Intent("f5_webview_load");
					myIndexActivity.sendBroadcast(f5intent);
					
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		});

	}
	

	/**
	 * 新版本更新提示
	 * @param vs
	 */
	public void showMyDialog(final Context context, final Version vs) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_app_vision, null);
		final Dialog dia = new Dialog(context, R.style.dialogTheme);
		dia.setContentView(view);
		dia.show();
		// Touching outside does not close the dialog, so only its two buttons decide the outcome.
		dia.setCanceledOnTouchOutside(false);
		
		TextView textTitleView = view.findViewById(R.id.dialog_title1);
		textTitleView.setText("发现新版本 v"+vs.getVersion());
		
		TextView textView = view.findViewById(R.id.dialog_message);
		textView.setText(vs.getDep());
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		view.findViewById(R.id.dialog_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dia.dismiss();
				
				// A local dialog, separate from the mProgressDialog field, is handed to the
				// downloader and closed by the download thread when it finishes.
				final ProgressDialog mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage("正在下载更新");
				mProgressDialog.show();
				Thread downLoadThread = new Thread() {
					@Override
					public void run() {
						try {
							String strDownPath = null;
							
							Intent intent = new Intent();
							Uri fileUri = null;
							// From API 24 the downloaded file is exposed through this FileProvider
							// authority, since file URIs cannot be shared with other apps there;
							// older versions use a plain file URI from a different downloader
							// method.
							if (Build.VERSION.SDK_INT >= 24) {
								strDownPath = HttpDownloader.getFileFromServerStr(vs.getUrl(), mProgressDialog);
								fileUri = FileProvider.getUriForFile(context, "com.lannelor.yueke.fileprovider", new File(strDownPath));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							} else {
								strDownPath = HttpDownloader.getFileFromServerStr2(vs.getUrl(), mProgressDialog);
								fileUri = Uri.fromFile(new File(strDownPath));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}

							if (fileUri != null) {
								intent.setAction(Intent.ACTION_VIEW);
								// The APK MIME type routes the view intent to the package
								// installer.
								intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
							}
							
			                context.startActivity(intent);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs after the installer is launched or after any exception, which is
						// only printed, so the progress dialog always closes.
						mProgressDialog.dismiss();
					}
				};
				downLoadThread.start();

			}
		});
		view.findViewById(R.id.dialog_btn_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the forced flag is "true", declining ends the process; otherwise it just
				// closes the dialog.
				String app_upgrade_IsForced = Common.get(myIndexActivity,"app_upgrade_IsForced");
				if(app_upgrade_IsForced.equals("true")){
					System.exit(0);
				}else{
					dia.dismiss();
				}
				
			}
		});

	}
	
	public void login(View v){
		String userid = edit_userid.getText().toString();
		String userno = edit_userno.getText().toString();
		
		// The keyboard is hidden for both fields before validation, so it closes even when the
		// input is rejected.
		InputMethodManager manager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));       
	    manager.hideSoftInputFromWindow(edit_userid.getWindowToken(), 0);
	    manager.hideSoftInputFromWindow(edit_userno.getWindowToken(), 0);  
		
		// Both fields must be non-empty; the token is sent empty, and the result reaches
		// my_handler, which dismisses the progress dialog first.
		if(StringUtils.isNotEmpty(userid) && StringUtils.isNotEmpty(userno)){
			User user = new User();
			user.setUserid(userid);
			user.setUserno(userno);
			user.setToken("");
			
			mProgressDialog = ProgressDialog.show(myIndexActivity, "", "正在进行登录验证......");
			
			if(myAsynUserLoader == null){
				myAsynUserLoader = new AsynUserLoader(myIndexActivity,my_handler);
			}
			myAsynUserLoader.loginUser(user);
		}else{
			Toast.makeText(myIndexActivity, "请填写正确的学生姓名和学生考号", Toast.LENGTH_LONG).show();
		}
		
	}
	
	
	@SuppressLint("HandlerLeak")
	public Handler my_handler = new Handler(){
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			
			// Every message closes the login progress dialog first, including the version result.
			if(mProgressDialog != null){
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			
			switch(msg.what){
			case 2000:
				// On 2000 the second field is cleared, the flag read by onCreate is stored, pages
				// are told to reload and the login panel closes.
				edit_userno.setText("");
				
				Common.setUserParam(myIndexActivity,"app_no_load_goto","1");
				
				Intent f5intent = new Intent("f5_webview_load");
				myIndexActivity.sendBroadcast(f5intent);
				
				yong_page_login_layout.setVisibility(View.GONE);
				
				break;
			case 2001:
		    	// On 2001 the text of msg.obj is shown as a toast.
		    	Toast.makeText(myIndexActivity, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			case 30000:
				// On 30000 today's value is stored, so later creations today skip the check unless
				// forced, and the Version in msg.obj drives the update dialog.
				Common.setParam(myIndexActivity,"commonUserNewVersionTime",TimeUtil.getSystemDataTime());
				
		        Toast.makeText(myIndexActivity,MainActivity.this.getResources().getString(R.string.tab_setting_about_new_load_has), Toast.LENGTH_LONG).show();
		        
		        final Version vs = (Version) msg.obj;
		        
		        showMyDialog(myIndexActivity,vs);
				break;
			}
		}
	};
	
	/**
	 * Closes the panel and any progress dialog; a login still in flight can deliver its result to
	 * my_handler afterwards.
	 */
	public void btnTitleBack(View v){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		yong_page_login_layout.setVisibility(View.GONE);
	}
	
	public void btnClauseItem(View v){
		// Only other receivers can act on this; the action is not in this activity's filter.
		Intent go_clause_load = new Intent("go_clause_load");
		myIndexActivity.sendBroadcast(go_clause_load);
	}

	/**
	 * Applies settings only when "app_read_save" is non-empty; with nothing stored, the defaults
	 * give a fully transparent white overlay and brightness 255.
	 */
	public void initReadData() {
		String app_read_save = Common.getParam(myIndexActivity,"app_read_save");
		if(app_read_save != null && !app_read_save.equals("")){
			SharedPreferences preferences = getSharedPreferences("myPreference",Context.MODE_PRIVATE);
			int ld = preferences.getInt("ld", 255);
			int red = preferences.getInt("red", 255);
			int green = preferences.getInt("green", 255);
			int blue = preferences.getInt("blue", 255);
			int alapha = preferences.getInt("alapha", 0);
			
			read_data_back.setBackgroundColor(Color.argb(alapha, red, green, blue));
			changeAppBrightness(ld);
		}
			
	}

	/**
	 * 改变屏幕亮度 0-255
	 * @param brightness
	 */
	public void changeAppBrightness(int brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Scales 0-255 into the window's 0-1 brightness range: 255 gives about 1.0, 128 gives
		// about 0.502 and 0 gives 0.
		lp.screenBrightness = brightness * 0.003921569f;
		getWindow().setAttributes(lp);
	}
}
