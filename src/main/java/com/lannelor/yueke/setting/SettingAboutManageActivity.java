/*
 * Shows the app's version name and lets the user ask whether a newer release exists, reporting the
 * result with toasts. Tapping the check-new row shows a progress dialog and asks an
 * AsynDataLoader, built with this activity's handler, to load version data. The handler dismisses
 * the dialog on any message, chooses a toast by msg.what, and passes a Version to
 * MainActivity.myIndexActivity.showMyDialog for the new-version code. onCreate also applies the
 * saved overlay colour and brightness, and a back press closes the screen.
 */
package com.lannelor.yueke.setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.yueke.MainActivity;
import com.lannelor.yueke.R;
import com.lannelor.yueke.asyn.AsynDataLoader;
import com.lannelor.yueke.bean.Version;
import com.lannelor.yueke.util.Common;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("HandlerLeak")
public class SettingAboutManageActivity extends FinalActivity {

    @ViewInject(click = "btnTitleBack", id = R.id.yong_title_back_button_view)
    View yong_title_back_button_view = null;
    @ViewInject(id = R.id.yong_title_back_button)
    ImageView yong_title_back_button = null;
    @ViewInject(click = "btnTitleItem", id = R.id.yong_title_item_button)
    Button yong_title_item_button = null;

    @ViewInject(id = R.id.yong_title_text_tv)
    TextView yong_title_text_tv = null;
    @ViewInject(id = R.id.yong_left_text_tv)
    TextView yong_left_text_tv = null;

    @ViewInject(id = R.id.tv_setting_about_version)
    TextView tv_setting_about_version = null;//版本
    @ViewInject(id = R.id.tv_setting_about_data)
    TextView tv_setting_about_data = null;//数据
    @ViewInject(click = "btnSettingAboutCheckNew", id = R.id.layout_setting_about_checknew)
    RelativeLayout layout_setting_about_checknew = null;//更新

    @ViewInject(id = R.id.read_data_back)
    ImageView read_data_back = null;
    /**
     * Created on the first check and reused for later ones; it is constructed with handler.
     */
    private AsynDataLoader myAsynDataLoader = null;
    /**
     * Holds the dialog from the most recent check; the handler dismisses whatever this field
     * holds.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about2);
        initData();
        initReadData();
    }

    /**
     * 设置数据
     */
    public void initReadData() {
        // Same rule as the other screens: without the app_read_save flag nothing changes. The
        // defaults give a transparent white overlay and brightness 255.
        String isread = Common.getParam(MainActivity.myIndexActivity, "app_read_save");
        if (isread != null && !isread.equals("")) {
            SharedPreferences myPreference = this.getSharedPreferences("myPreference", Context.MODE_PRIVATE);
            int ld = myPreference.getInt("ld", 255);
            int red = myPreference.getInt("red", 255);
            int green = myPreference.getInt("green", 255);
            int blue = myPreference.getInt("blue", 255);
            int alapha = myPreference.getInt("alapha", 0);
            read_data_back.setBackgroundColor(Color.argb(alapha, red, green, blue));
            changeAppBrightness(ld);
        }
    }

    public void changeAppBrightness(int brightness) {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // About 1/255: a stored 255 becomes 1.0 and 0 becomes 0.
        lp.screenBrightness = brightness * 0.003921569f;

        window.setAttributes(lp);

    }


    private void initData() {
        yong_title_text_tv.setText(R.string.tab_setting_about);

        yong_title_back_button.setVisibility(View.VISIBLE);
        yong_title_back_button_view.setVisibility(View.VISIBLE);

        // Package info is looked up through the main activity's package manager and package name
        // with flags 0, which is enough to read versionName.
        PackageManager packageManager = MainActivity.myIndexActivity.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(
                    MainActivity.myIndexActivity.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // The label is the localized version string, a space, and then the installed versionName.
        tv_setting_about_version
                .setText(getResources().getString(
                        R.string.tab_setting_about_vision)
                        + " " + packInfo.versionName);

        tv_setting_about_data.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void btnSettingAboutCheckNew(View v) {
        // A new dialog is created and shown on each tap before the request starts, so it covers
        // the wait until handleMessage runs.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(
                R.string.tab_setting_about_new_load));
        mProgressDialog.show();
        if (myAsynDataLoader == null) {
            myAsynDataLoader = new AsynDataLoader(handler);
        }
        myAsynDataLoader.loadNewversion();

    }

    public void btnTitleBack(View v) {
        finish();

    }

    /**
     * Created without a Looper, the Handler binds to the thread that constructs the activity, so
     * handleMessage runs there and can touch views and show toasts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The dialog is dismissed first so it closes for every message code, including unknown
            // codes that fall to default.
            if(mProgressDialog!=null){
                mProgressDialog.dismiss();
            }

            switch (msg.what) {
                case 30000: { // new version available
                    Toast.makeText(
                            MainActivity.myIndexActivity,
                            SettingAboutManageActivity.this.getResources()
                                    .getString(
                                            R.string.tab_setting_about_new_load_has),
                            Toast.LENGTH_LONG).show();
                    // Only this case reads msg.obj, casting it to Version.
                    Version vs = (Version) msg.obj;
                    // The Version goes to the main activity's showMyDialog together with this
                    // activity.
                    MainActivity.myIndexActivity.showMyDialog(
                            SettingAboutManageActivity.this, vs);
                    break;
                }
                case 30001: { // already up to date

                    Toast.makeText(
                            MainActivity.myIndexActivity,
                            SettingAboutManageActivity.this.getResources()
                                    .getString(
                                            R.string.tab_setting_about_new_load_no),
                            Toast.LENGTH_LONG).show();

                    break;
                }
                case 30002: { // version check failed

                    Toast.makeText(
                            MainActivity.myIndexActivity,
                            SettingAboutManageActivity.this.getResources()
                                    .getString(
                                            R.string.tab_setting_about_new_load_f),
                            Toast.LENGTH_LONG).show();

                    break;
                }
                default:
                    break;
            }
        }

    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first, non-repeated back press closes the screen; repeats from a held key are
        // ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) { // 按下的如果是BACK，同时没有重复
            finish();

        }
        // Returns false for every key, including a back press that was just handled, so no key is
        // reported as consumed here.
        return false;
    }

}
