/*
 * Runs the image loaders against the served portrait, which the assertions expect to be 64 pixels
 * wide and filled with 0xFFFB8C00. Each test checks what a loader shows, where it caches the image
 * and how it handles repeated or reused views. Local pictures are written as blue PNGs of known
 * size. The last test draws on DrawView and reads its pixels back by rendering it into a
 * screen-sized bitmap.
 */
package com.lannelor.yueke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannelor.yueke.asyn.AsynImageLoader;
import com.lannelor.yueke.asyn.AsynLocalImageLoader;
import com.lannelor.yueke.asyn.AsynURLLocalImageLoader;
import com.lannelor.yueke.asyn.AvatarLoader;
import com.lannelor.yueke.asyn.PhotoLoader;
import com.lannelor.yueke.ui.DrawView;
import com.lannelor.yueke.util.Common;
import com.lannelor.yueke.util.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The image loaders with their caches, and the handwriting board.
 */
public class ImageTest extends AppTest {

	private static final String ORANGE = "/files/portrait.png";

	/**
	 * Built on Common.SERVER_API_URL; the tests expect the portrait at this path.
	 */
	private final String url = Common.SERVER_API_URL + ORANGE;

	@Before
	public void makeFoldersAsTheSplashDoes() {
		// Made before each test as the app's startup would make them; the cache assertions below
		// look for files in them.
		new File(FileUtils.FileCaCheImageFolder).mkdirs();
		new File(FileUtils.FileCaCheAvatarFolder).mkdirs();
		new File(FileUtils.FileCaCheImage2Folder).mkdirs();
	}

	/**
	 * Null when nothing, or a drawable that is not a bitmap, is shown.
	 */
	private static Bitmap shown(Drawable drawable) {
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** A local picture of the given size, blue. */
	private static String picture(String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(FileUtils.FileCaCheCameraFolder, name);
		// The camera folder is created here, not in the @Before method.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void avatarLoaderRoundsAndCachesThePortrait() throws Exception {
		AvatarLoader loader = new AvatarLoader();
		ImageView round = new ImageView(app);
		loader.loadImage(url, round);
		waitFor(() -> round.getDrawable() != null);
		Bitmap portrait = shown(round.getDrawable());
		// A transparent corner and the portrait's colour at the centre show the avatar was cropped
		// round.
		assertEquals(0, Color.alpha(portrait.getPixel(0, 0)));
		assertEquals(0xFFFB8C00, portrait.getPixel(32, 32));
		assertTrue(new File(FileUtils.FileCaCheAvatarFolder, url.replace("http://", "").replace("/", "_")).exists());

		ImageView again = new ImageView(app);
		loader.loadImage(url, again);
		// The second load is expected to come synchronously from the memory cache, as the very
		// same Bitmap.
		assertSame(portrait, shown(again.getDrawable()));

		ImageView corner = new ImageView(app);
		// With rounded corners of radius 10 the result goes to the background: the corner pixel is
		// transparent, while (32, 0) on the top edge keeps the colour.
		loader.loadImage(app, url + "?corner", corner, true, 10);
		waitFor(() -> corner.getBackground() != null);
		Bitmap background = shown(corner.getBackground());
		assertEquals(0, Color.alpha(background.getPixel(0, 0)));
		assertEquals(0xFFFB8C00, background.getPixel(32, 0));
	}

	@Test
	public void photoLoaderLoadsTaggedUrlsIntoViewsAndLayouts() throws Exception {
		PhotoLoader loader = new PhotoLoader();
		ImageView photo = new ImageView(app);
		loader.loadImagePhoto(url + "|1", photo);
		// Text after | is dropped from the tag, and getBitmapFromCache2 finds the same bitmap
		// under another suffix.
		assertEquals(url, photo.getTag());
		waitFor(() -> photo.getDrawable() != null);
		assertEquals(0xFFFB8C00, shown(photo.getDrawable()).getPixel(0, 0));
		assertTrue(new File(FileUtils.FileCaCheImageFolder, url.replace("http://", "").replace("/", "_")).exists());
		assertSame(shown(photo.getDrawable()), loader.getBitmapFromCache2(url + "|2"));

		RelativeLayout layout = new RelativeLayout(app);
		loader.loadRelativeLayoutPhoto(url, layout, true);
		// The layout variant is expected to reuse the cached bitmap as its background at once.
		assertSame(shown(photo.getDrawable()), shown(layout.getBackground()));

		// a reused view given another address while its old one still loads keeps the new picture
		ImageView reused = new ImageView(app);
		// ?old starts a load, then the view is pointed at url, which is already cached; waiting
		// for ?old to finish shows that its late result does not overwrite the view.
		loader.loadImagePhoto(url + "?old", reused);
		loader.loadImagePhoto(url, reused);
		waitFor(() -> loader.getBitmapFromCache(url + "?old") != null);
		assertSame(shown(photo.getDrawable()), shown(reused.getDrawable()));
	}

	@Test
	public void photoThreadWaitsWhileLockedAndTellsItsListener() throws Exception {
		AtomicReference<Bitmap> loaded = new AtomicReference<>();
		PhotoLoader.OnImageLoadListener listener = new PhotoLoader.OnImageLoadListener() {
			@Override
			public void onError(ImageView img) {
			}

			@Override
			public void onImageLoad(ImageView img, Bitmap bitmap) {
				loaded.set(bitmap);
			}
		};
		// While PhotoLoader is locked the thread loader is expected to hold back, so after 300 ms
		// the listener has nothing; unlocking lets it deliver the 64-wide bitmap.
		PhotoLoader.lock();
		new PhotoLoader().loadThreadImagePhoto(url + "?thread", new ImageView(app), listener);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, loaded.get());
		PhotoLoader.unlock();
		waitFor(() -> loaded.get() != null);
		assertEquals(64, loaded.get().getWidth());
	}

	@Test
	public void tagLoadersShowThePlaceholderThenTheImage() throws Exception {
		ImageView chat = new ImageView(app);
		chat.setTag(url + "?chat");
		// Setting an equal but distinct tag string again checks that tags are compared by content;
		// the 96-wide placeholder shows first, then the 64-wide download.
		new AsynImageLoader(new Handler(Looper.getMainLooper())).loadBitmap(chat, R.drawable.yong_def_head_img);
		chat.setTag(url + "?chat");// the list sets the same address again, another string
		assertEquals(96, shown(chat.getDrawable()).getWidth());
		waitFor(() -> shown(chat.getDrawable()).getWidth() == 64);
		// This loader's cache name turns / into ##$$##, while AsynURLLocalImageLoader uses the
		// FileUtils naming, with _ for both / and ?.
		assertTrue(new File(FileUtils.FileCaCheImageFolder, (url + "?chat").replace("http://", "").replace("/", "##$$##")).exists());

		AsynURLLocalImageLoader urlLoader = new AsynURLLocalImageLoader(new Handler(Looper.getMainLooper()));
		ImageView fromUrl = new ImageView(app);
		fromUrl.setTag(url + "?local");
		urlLoader.loadLocalBitmap(fromUrl);
		waitFor(() -> fromUrl.getDrawable() != null);
		assertTrue(new File(FileUtils.FileCaCheImageFolder, (url + "?local").replace("http://", "").replace("/", "_").replace("?", "_")).exists());

		ImageView fromCard = new ImageView(app);
		fromCard.setTag(picture("card.png", 40, 30));
		// From a local path the picture is shown at its own width of 40.
		urlLoader.loadLocalBitmapBySD(fromCard);
		waitFor(() -> fromCard.getDrawable() != null);
		assertEquals(40, shown(fromCard.getDrawable()).getWidth());
	}

	@Test
	public void queuedViewsOfOneAddressAllGetThePicture() throws Exception {
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		CountDownLatch answer = new CountDownLatch(1);
		// The slow server holds its answer until the latch opens, so the two later views of one
		// address are asked for while an earlier load is still unfinished.
		slow.createContext("/", exchange -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
			}
			// A 404 with no body, so the slow load fails once the latch is released.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		slow.start();
		AsynImageLoader loader = new AsynImageLoader(new Handler(Looper.getMainLooper()));
		ImageView waiting = new ImageView(app);
		waiting.setTag("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.png");
		loader.loadBitmap(waiting, R.drawable.yong_def_head_img);
		ImageView first = new ImageView(app);
		first.setTag(url + "?twice");
		loader.loadBitmap(first, R.drawable.yong_def_head_img);
		ImageView second = new ImageView(app);
		second.setTag(url + "?twice");
		loader.loadBitmap(second, R.drawable.yong_def_head_img);
		answer.countDown();
		waitFor(() -> shown(first.getDrawable()).getWidth() == 64 && shown(second.getDrawable()).getWidth() == 64);
		slow.stop(0);

		String path = picture("twice.png", 40, 30);
		AsynLocalImageLoader local = new AsynLocalImageLoader(new Handler(Looper.getMainLooper()), AsynLocalImageLoader.SMALL_PIC_LOAD);
		ImageView large = new ImageView(app);
		// A 2000x2000 picture goes first, so the two views of one path are asked for while it
		// still decodes.
		large.setTag(picture("large.png", 2000, 2000));
		local.loadLocalBitmap(large);
		ImageView one = new ImageView(app);
		one.setTag(path);
		local.loadLocalBitmap(one);
		ImageView other = new ImageView(app);
		other.setTag(path);
		local.loadLocalBitmap(other);
		waitFor(() -> one.getDrawable() != null && other.getDrawable() != null);
	}

	@Test
	public void localLoaderScalesSmallAndBigPictures() throws Exception {
		String path = picture("camera.png", 1000, 500);
		ImageView small = new ImageView(app);
		small.setTag(path);
		new AsynLocalImageLoader(new Handler(Looper.getMainLooper()), AsynLocalImageLoader.SMALL_PIC_LOAD).loadLocalBitmap(small);
		ImageView big = new ImageView(app);
		big.setTag(path);
		new AsynLocalImageLoader(new Handler(Looper.getMainLooper()), AsynLocalImageLoader.BIG_PIC_LOAD).loadLocalBitmap(big);
		waitFor(() -> small.getDrawable() != null && big.getDrawable() != null);
		// From a 1000x500 picture, 125 is 1000/8, which FileUtils.decodeFile gives with its limit
		// of 200; the big loader is expected at 250, a quarter.
		assertEquals(125, shown(small.getDrawable()).getWidth());
		assertEquals(250, shown(big.getDrawable()).getWidth());
	}

	@Test
	public void handwritingBoardDrawsErasesDiscardsAndSaves() throws Exception {
		Bitmap paper = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		paper.eraseColor(Color.BLUE);
		DrawView board = new DrawView(app, null);
		board.init(app, paper);
		board.isupdate = 1;
		int width = app.getResources().getDisplayMetrics().widthPixels;
		int height = app.getResources().getDisplayMetrics().heightPixels;
		// The paper is expected centred horizontally and 40 pixels above the vertical centre.
		int left = (width - 20) / 2;
		int top = (height - 20) / 2 - 40;
		assertEquals(Color.BLUE, screen(board).getPixel(left + 10, top + 10));
		// Outside the paper the board is expected to be white.
		assertEquals(Color.WHITE, screen(board).getPixel(5, 100));

		stroke(board, 5, 100, 60, 100);
		assertEquals(Color.RED, screen(board).getPixel(10, 100));

		// After clear() the same stroke is expected to leave white, as an eraser would.
		board.clear();
		stroke(board, 5, 100, 60, 100);
		assertEquals(Color.WHITE, screen(board).getPixel(10, 100));

		stroke(board, 5, 200, 60, 200);
		board.clear();
		board.nothing();
		assertEquals(Color.WHITE, screen(board).getPixel(10, 200));

		// save returns 1 after writing into FileCaCheImage2Folder and 0 when the target folder
		// does not exist.
		assertEquals(1, board.save("sign.png"));
		assertNotNull(FileUtils.getSDCardImg(FileUtils.FileCaCheImage2Folder + "/sign.png"));
		assertEquals(0, board.save("no-such-folder/sign.png"));
	}

	private static Bitmap screen(DrawView board) {
		// Renders the board at display size so its pixels can be read at screen coordinates.
		Bitmap bitmap = Bitmap.createBitmap(board.getResources().getDisplayMetrics().widthPixels,
				board.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void stroke(DrawView board, float fromX, float y, float toX, float toY) {
		// A down, one move and an up, 10 ms apart, make one straight stroke.
		board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
		board.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		board.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
