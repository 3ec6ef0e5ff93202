/*
 * Runs the app from its launcher screen: SplishActivity creates the update folder, starts
 * MainActivity and finishes. The recorded intent then builds the main screen on its home tab. Its
 * web view page load is completed by hand so the loading overlay hides, and the laid-out screen is
 * drawn into a PNG.
 */
package com.lannelor.yueke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.lannelor.yueke.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the splash screen opens the main screen on its home tab. Its picture is saved as
 * target/main-screen.png.
 */
public class SplishActivityTest extends AppTest {

	@Test
	public void splashOpensMainScreenOnHomeTab() throws Exception {
		SplishActivity splash = Robolectric.setupActivity(SplishActivity.class);
		// The start is recorded on the splash activity's shadow; the test waits until it shows up.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertTrue(new File(FileUtils.FileUpdateFolder).isDirectory());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(((RadioButton) main.findViewById(R.id.index_rb_home)).isChecked());
		assertTrue(main.getFragmentManager().findFragmentByTag("homeFragment").isVisible());

		// X5WebView hands back a platform WebView. Robolectric's shadow records the client and the
		// last URL but renders nothing, so onPageFinished is called by hand with that URL.
		WebView web = (WebView) ((X5WebView) main.findViewById(R.id.full_web_webview)).getView();
		ShadowWebView shadowWeb = shadowOf(web);
		shadowWeb.getWebViewClient().onPageFinished(web, shadowWeb.getLastLoadedUrl());
		// The loading overlay webview_loging hides only after the page finishes.
		waitFor(() -> main.findViewById(R.id.webview_loging).getVisibility() == View.GONE);

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup laid it out.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen picture: " + png.getAbsolutePath());
	}
}
