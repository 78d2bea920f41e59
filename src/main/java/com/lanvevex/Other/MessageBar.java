package com.lanvevex.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvevex.R;

import java.util.ArrayDeque;
import java.util.WeakHashMap;

/**
 * A bar over the bottom of an activity's content: a message, an icon (-1 for none) and a button.
 * Tapping the button hides the bar and calls the listener, when there is one. With keep, a message
 * that comes while another is showing waits for that one's tap; without, it takes its place.
 */
public class MessageBar {
	private static final WeakHashMap<Activity, MessageBar> bars = new WeakHashMap<Activity, MessageBar>();
	private final ArrayDeque<Runnable> waiting = new ArrayDeque<Runnable>();
	private View mBar;
	private boolean keep;

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	public static synchronized MessageBar getInstance(Activity activity) {
		MessageBar messageBar = bars.get(activity);
		if (messageBar == null) {
			messageBar = new MessageBar();
			bars.put(activity, messageBar);
		}
		return messageBar;
	}

	public void init(Activity activity, boolean keep) {
		this.keep = keep;
		if (mBar == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			mBar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			content.addView(mBar);
		}
	}

	public void show(final String message, final String button, final int icon, final OnMessageClickListener listener) {
		if (keep && mBar.getVisibility() == View.VISIBLE) {
			waiting.add(new Runnable() {

				@Override
				public void run() {
					show(message, button, icon, listener);
				}
			});
			return;
		}
		TextView mMessage = (TextView) mBar.findViewById(R.id.mbMessage);
		mMessage.setText(message);
		mMessage.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		TextView mButton = (TextView) mBar.findViewById(R.id.mbButton);
		mButton.setText(button);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
				Runnable next = waiting.poll();
				if (next != null) {
					next.run();
				}
			}
		});
		mBar.bringToFront();
		mBar.setVisibility(View.VISIBLE);
	}
}
