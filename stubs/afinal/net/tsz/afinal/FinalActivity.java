/*
 * Stand-in for the afinal library's FinalActivity (net.tsz.afinal), which no registry serves:
 * only the members this app uses, written from its callers.
 */
package net.tsz.afinal;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;

/**
 * An Activity whose setContentView binds the fields marked with ViewInject.
 */
public class FinalActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initInjectedView(this, getWindow().getDecorView());
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initInjectedView(this, getWindow().getDecorView());
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		super.setContentView(view, params);
		initInjectedView(this, getWindow().getDecorView());
	}

	/**
	 * Gives each ViewInject field of injectedSource the view of sourceView with its id, and makes a
	 * tap on that view call the method that click names.
	 */
	public static void initInjectedView(final Object injectedSource, View sourceView) {
		for (Field field : injectedSource.getClass().getDeclaredFields()) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			if (viewInject == null) {
				continue;
			}
			View view = sourceView.findViewById(viewInject.id());
			try {
				field.setAccessible(true);
				field.set(injectedSource, view);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			final String click = viewInject.click();
			if (view != null && click.length() > 0) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							injectedSource.getClass().getMethod(click, View.class).invoke(injectedSource, v);
						} catch (NoSuchMethodException e) {
							Log.e("FinalActivity", "no method " + click + "(View)");
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
			}
		}
	}
}
