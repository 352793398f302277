/*
 * Hosts a set of floating overlay views for a subclass, which lists its layouts through
 * getLayoutResourceIDs and receives each attached view in onWindowCreated. init can inflate views
 * ahead of time into mViewMap, and create reuses those cached views, hands each one to the shared
 * FloatViewManager with its window parameters and makes it visible, then calls onStart. dismiss
 * and destory both call onStop, detach the views and report onWindowDestroy per layout, but only
 * destory clears the cache. Window parameters come from getDefaultLayoutParams, which subclasses
 * shape through getLayoutPosition and getLayoutSize.
 */
package com.mitabex.libs.view;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseWindows {

	/**
	 * Comes from the getInstance singleton, so every BaseWindows subclass registers its views in
	 * one registry keyed by layout ID.
	 */
	FloatViewManager mFloatViewManager;
	/**
	 * Layout ID to inflated view cache; dismiss keeps it so a later create re-attaches the same
	 * view instances, while destory empties it.
	 */
	Map<Integer, View> mViewMap = new HashMap<Integer, View>();
	Context mContext;
	public static class Size {
		public int width;
		public int height;

		public Size(int w, int h) {
			width = w;
			height = h;
		}

	}

	public BaseWindows(Context context) {
		mContext = context;
		mFloatViewManager = FloatViewManager.getInstance(context);
	}

	public void onStart() {

	}

	public void onStop() {

	}

	public abstract  void onWindowCreated(int layoutID,View view);

	public void onWindowDestroy(int layoutID) {
	}

	public void release() {

	}

	/**
	 * Skips any ID the manager already holds and returns the last view it handled, or null if
	 * every ID was already attached. For example, with IDs {A, B} and A attached, only B is added
	 * and B is returned.
	 */
	public View create() {
		View view = null;
		if (mFloatViewManager != null) {
			int[] layoutResourceIDs = getLayoutResourceIDs();
			if (layoutResourceIDs != null) {
				// The loop walks a second call's result, so getLayoutResourceIDs should return the
				// same IDs on every call.
				for (int layoutID : getLayoutResourceIDs()) {
					if (!mFloatViewManager.hasView(layoutID)) {
						if (!mViewMap.containsKey(layoutID)) {
							view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID, null);
							mViewMap.put(layoutID, view);
						} else {
							view = mViewMap.get(layoutID);
						}
						if (view != null) {
							mFloatViewManager.addView(layoutID, getLayoutParams(layoutID), view);
							// The manager adds views as GONE, so this call is what makes them
							// appear.
							mFloatViewManager.setVisible(layoutID, true);
							onWindowCreated(layoutID, view);
						}

					}
				}
				// Runs once after the loop, even when nothing new was attached, as long as the ID
				// array is non-null.
				onStart();
			}
		}
		return view;
	}
	/**
	 * Only fills the cache; nothing is attached to the window until create runs.
	 */
	public void init() {
		if (mFloatViewManager != null) {
			int[] layoutResourceIDs = getLayoutResourceIDs();
			if (layoutResourceIDs != null) {
				for (int layoutID : getLayoutResourceIDs()) {
					if (!mViewMap.containsKey(layoutID)) {
						View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID, null);
						mViewMap.put(layoutID, view);
					}
				}
			}
		}
	}

	public abstract int[] getLayoutResourceIDs();

	/**
	 * onWindowDestroy fires for each listed ID whether or not the manager held a view for it.
	 */
	public void dismiss() {
		if (mFloatViewManager != null) {
			onStop();
			int[] layoutResourceIDs = getLayoutResourceIDs();
			if (layoutResourceIDs != null) {
				for (int layoutID : getLayoutResourceIDs()) {
					mFloatViewManager.removeView(layoutID);
					onWindowDestroy(layoutID);
				}
			}
		}
	}

	/**
	 * Walks the cache keys instead of the listed IDs, then clears the cache so the next create
	 * inflates fresh views; with an empty cache only onStop runs.
	 */
	public void destory() {
		if (mFloatViewManager != null) {
			onStop();
			if (mViewMap != null && mViewMap.size() > 0) {
				for (int layoutID : mViewMap.keySet()) {
					mFloatViewManager.removeView(layoutID);
					onWindowDestroy(layoutID);
				}
				mViewMap.clear();
			}
		}
	}

	public FloatViewManager getmFloatViewManager() {
		return mFloatViewManager;
	}

	/**
	 * Top-left gravity makes x and y offsets from the top-left corner, so a position of (100, 50)
	 * sets params.x = 100 and params.y = 50. The not-touchable flag lets touches pass through to
	 * the windows beneath.
	 */
	public WindowManager.LayoutParams getDefaultLayoutParams() {
		WindowManager.LayoutParams params = FloatViewManager.getDefaultLayoutParams();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		Point pos = getLayoutPosition();
		if (pos != null) {
			params.x = pos.x;
			params.y = pos.y;
		}
		Size size = getLayoutSize();
		if (size != null) {
			params.width = size.width;
			params.height = size.height;
		}
		return params;
	}

	public Point getLayoutPosition() {
		return null;
	}

	public Size getLayoutSize() {
		return null;
	}

	public LayoutParams getLayoutParams(int layoutID) {
		return getDefaultLayoutParams();
	}

	public void removeView(int layoutID) {
		View view = mFloatViewManager.getView(layoutID);
		if (view != null) {
			mFloatViewManager.removeView(layoutID);
		}
	}

	public void updateViewLayout(int layoutID, LayoutParams params) {
		if (mFloatViewManager != null) {
			mFloatViewManager.updateViewLayout(layoutID, params);
		}
	}

	/**
	 * Re-attaches through addView(int), which inflates a new view instead of reusing mViewMap, and
	 * onWindowCreated receives that new view.
	 */
	public void flushView(int layoutID) {
		removeView(layoutID);
		addView(layoutID);
	}

	public void addView(int layoutID) {
		if (mFloatViewManager != null) {
			View view = mFloatViewManager.getView(layoutID);
			if (view == null) {
				view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID, null);
				if (view != null) {
					mFloatViewManager.addView(layoutID, getLayoutParams(layoutID), view);
					mFloatViewManager.setVisible(layoutID, true);
					onWindowCreated(layoutID, view);
				}
			}
		}
	}

	/**
	 * Attaches the caller's view without calling onWindowCreated and without putting it in
	 * mViewMap.
	 */
	public void addView(int layoutID, View view) {
		if (mFloatViewManager != null) {
			View buildview = mFloatViewManager.getView(layoutID);
			if (buildview == null&&view!=null) {
					mFloatViewManager.addView(layoutID, getLayoutParams(layoutID), view);
					mFloatViewManager.setVisible(layoutID, true);
			}
		}
	}

	public void show() {
		if (mFloatViewManager != null) {
			int[] layoutResourceIDs = getLayoutResourceIDs();
			if (layoutResourceIDs != null) {
				for (int layoutID : layoutResourceIDs) {
					mFloatViewManager.setVisible(layoutID, true);
				}
			}
		}
	}

	public void show(int layoutID) {
		if (mFloatViewManager != null) {
			mFloatViewManager.setVisible(layoutID, true);
		}
	}

	public void hide() {
		if (mFloatViewManager != null) {
			int[] layoutResourceIDs = getLayoutResourceIDs();
			if (layoutResourceIDs != null) {
				for (int layoutID : layoutResourceIDs) {
					mFloatViewManager.setVisible(layoutID, false);
				}
			}
		}
	}

	public void hide(int layoutID) {
		if (mFloatViewManager != null) {
			mFloatViewManager.setVisible(layoutID, false);
		}
	}

	/**
	 * True only if every view under the ID is shown.
	 */
	public boolean isShown(int layoutID) {
		if (mFloatViewManager != null) {
			return mFloatViewManager.isShown(layoutID);
		}
		return false;
	}
}
