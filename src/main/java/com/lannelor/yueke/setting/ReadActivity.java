/*
 * Lets the user tune a reading overlay colour and the screen brightness with five sliders,
 * applying and saving each change at once. Slider positions run 0..100 and are scaled to 0..255
 * values held in the activity's fields. Each colour move repaints both this screen's overlay and
 * the overlay on MainActivity.myIndexActivity, and each move of any slider writes all five values
 * to the private "myPreference" store. On start, initData either restores the stored values or
 * commits defaults, then moves the sliders to match. onCreate must find the sliders first, restore
 * the data next, and attach the listeners last.
 */
package com.lannelor.yueke.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.lannelor.yueke.MainActivity;
import com.lannelor.yueke.R;
import com.lannelor.yueke.util.Common;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ReadActivity extends FinalActivity {
    @ViewInject(click = "btnTitleBack", id = R.id.yong_title_back_button_view)
    View yong_title_back_button_view = null;
    @ViewInject(id = R.id.yong_title_back_button)
    ImageView yong_title_back_button = null;
    @ViewInject(id = R.id.yong_title_text_tv)
    TextView yong_title_text_tv = null;

    @ViewInject(id = R.id.read_data_back)
    ImageView read_data_back = null;

    /**
     * Values on a 0..255 scale. The defaults are white at alpha 0, so the overlay starts fully
     * transparent, with brightness 255.
     */
    private int blue = 255;
    private int red = 255;
    private int green = 255;
    private int ld = 255;
    private int alapha = 0;

    /**
     * Looked up in initView; every later method uses them without a null check, so initView must
     * run first.
     */
    SeekBar sb_alapha, sb_r, sb_b, sb_g, sb_ld;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.read);
        yong_title_text_tv.setText("护眼设置");

        yong_title_back_button.setVisibility(View.VISIBLE);
        yong_title_back_button_view.setVisibility(View.VISIBLE);
        initView();
        // Restoring before initListner means the setProgress calls fire no listeners. Otherwise
        // those calls would overwrite the fields with rounded values and call saveData during
        // startup.
        initData();
        initListner();
    }

    private void initView() {
        sb_alapha = findViewById(R.id.sb_alapha);
        sb_ld = findViewById(R.id.sb_ld);
        sb_r = findViewById(R.id.sb_r);
        sb_b = findViewById(R.id.sb_b);
        sb_g = findViewById(R.id.sb_g);
    }

    private void initListner() {
        // The four colour listeners follow one pattern: rescale the new progress, repaint both
        // overlays with the full current ARGB, then save. fromUser is ignored, so any progress
        // change counts.
        sb_alapha.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress 0-100
                alapha = (int) Math.floor(progress / 100.0f * 255);
                // The main screen's overlay is repainted together with this one, so both show the
                // same tint.
                MainActivity.myIndexActivity.read_data_back.setBackgroundColor(Color.argb(alapha,red,green,blue));
                read_data_back.setBackgroundColor(Color.argb(alapha, red, green, blue));
                saveData();
            }
        });
        sb_ld.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Scaling example: progress 50 gives 50/100*255 = 127.5, floored to 127, and
                // progress 100 gives 255.
                ld = (int) Math.floor(progress / 100.0f * 255);
                // Only the window brightness changes here; the overlay colour is left alone.
                changeAppBrightness(ld);
                saveData();
            }
        });
        sb_r.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                red = (int) Math.floor(progress / 100.0f * 255);
                MainActivity.myIndexActivity.read_data_back.setBackgroundColor(Color.argb(alapha,red,green,blue));
                read_data_back.setBackgroundColor(Color.argb(alapha, red, green, blue));
                saveData();
            }
        });
        sb_b.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blue = (int) Math.floor(progress / 100.0f * 255);
                MainActivity.myIndexActivity.read_data_back.setBackgroundColor(Color.argb(alapha,red,green,blue));
                read_data_back.setBackgroundColor(Color.argb(alapha, red, green, blue));
                saveData();
            }
        });
        sb_g.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                green = (int) Math.floor(progress / 100.0f * 255);
                MainActivity.myIndexActivity.read_data_back.setBackgroundColor(Color.argb(alapha,red,green,blue));

                read_data_back.setBackgroundColor(Color.argb(alapha, red, green, blue));
                saveData();
            }
        });

    }

    //初始化展示数据

    public void initData() {
        // saveData stores 1 under this key. When the flag is set, the stored values are read back,
        // and each getInt default covers a missing key.
        String isread = Common.getParam(MainActivity.myIndexActivity, "app_read_save");
        if (isread != null && !isread.equals("")) {
            SharedPreferences myPreference = this.getSharedPreferences(
                    "myPreference", Context.MODE_PRIVATE);
            ld = myPreference.getInt("ld", 255);
            red = myPreference.getInt("red", 255);
            green = myPreference.getInt("green", 255);
            blue = myPreference.getInt("blue", 255);
            alapha = myPreference.getInt("alapha", 0);

            // The reverse scaling also floors, so a stored 127 gives 127/255*100 = 49.8 and is
            // shown as 49, while 255 gives exactly 100.
            sb_alapha.setProgress((int) Math.floor(alapha / 255.0f * 100));
            sb_ld.setProgress((int) Math.floor(ld / 255.0f * 100));
            sb_r.setProgress((int) Math.floor(red / 255.0f * 100));
            sb_g.setProgress((int) Math.floor(green / 255.0f * 100));
            sb_b.setProgress((int) Math.floor(blue / 255.0f * 100));

            // Restored values are applied to both overlays and to the window right away, not on
            // the first slider move.
            MainActivity.myIndexActivity.read_data_back.setBackgroundColor(Color.argb(alapha,red,green,blue));

            read_data_back.setBackgroundColor(Color.argb(alapha, red, green, blue));
            changeAppBrightness(ld);

        } else {

            // First run: the defaults are committed and then read back, so the sliders start at 0
            // for alpha and at 100 for the other four.
            SharedPreferences myPreference = this.getSharedPreferences(
                    "myPreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPreference.edit();
            editor.putInt("ld", 255);
            editor.putInt("red", 255);
            editor.putInt("blue", 255);
            editor.putInt("green", 255);
            editor.putInt("alapha", 0);
            editor.commit();

            SharedPreferences m2Preference = this.getSharedPreferences(
                    "myPreference", Context.MODE_PRIVATE);
            ld = m2Preference.getInt("ld", 255);
            red = m2Preference.getInt("red", 255);
            green = m2Preference.getInt("green", 255);
            blue = m2Preference.getInt("blue", 255);
            alapha = m2Preference.getInt("alapha", 0);
            sb_alapha.setProgress((int) Math.floor(alapha / 255.0f * 100));
            sb_ld.setProgress((int) Math.floor(ld / 255.0f * 100));
            sb_r.setProgress((int) Math.floor(red / 255.0f * 100));
            sb_g.setProgress((int) Math.floor(green / 255.0f * 100));
            sb_b.setProgress((int) Math.floor(blue / 255.0f * 100));

            MainActivity.myIndexActivity.read_data_back.setBackgroundColor(Color.argb(alapha,red,green,blue));

            read_data_back.setBackgroundColor(Color.argb(alapha, red, green, blue));
            changeAppBrightness(ld);
        }

    }

    //保存数据
    public void saveData() {

        // Writes all five fields together with a synchronous commit on every slider step. It then
        // stores 1 under app_read_save, the key that initData and the other settings screens
        // check.
        SharedPreferences myPreference = this.getSharedPreferences("myPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPreference.edit();
        editor.putInt("ld", ld);
        editor.putInt("red", red);
        editor.putInt("blue", blue);
        editor.putInt("green", green);
        editor.putInt("alapha", alapha);
        editor.commit();
        Common.setUserParam(MainActivity.myIndexActivity, "app_read_save", "1");

    }

    public void changeAppBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 0.003921569 is about 1/255, so 255 maps to a brightness of 1.0 and 0 maps to 0.
        lp.screenBrightness = brightness * 0.003921569f;

        window.setAttributes(lp);

    }

    /**
     * Only closes the screen; the values were already saved on each slider change.
     */
    public void btnTitleBack(View v) {
        finish();

    }
}
