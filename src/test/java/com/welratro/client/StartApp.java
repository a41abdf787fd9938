/*
 * Launches the home screen through HomeActivityTest and prints its title and class. It then walks
 * the window's view tree depth first, indenting two spaces per level, and prints each visible text
 * view that has text and each image button's content description.
 */
package com.welratro.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welratro.client.activity.HomeActivityTest;

import org.junit.Test;

/**
 * The start command (see README): launches the app as the launcher does and prints what Home shows.
 */
public class StartApp extends AppTestCase {
	@Test
	public void start() throws Exception {
		Activity home = HomeActivityTest.launch();
		System.out.println("== " + home.getTitle() + ": " + home.getClass().getSimpleName());
		print(home.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A hidden view cuts off its whole subtree, because its children cannot show either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String kind = view.getClass().getSimpleName();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + kind + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageButton) {
			System.out.println(indent + kind + ": " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
