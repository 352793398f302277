/*
 * Keeps one registry of views attached straight to the WindowManager, grouped by layout resource
 * ID, each group mapping its views in insertion order to the window parameters they were added
 * with. A second map holds visibility listeners per view. Views are attached as GONE; setVisible
 * posts the visibility change to a Handler and, inside that posted task, notifies the view's
 * listeners. Lookups take the lock on mViews to fetch a group and then the group's own lock to
 * read it. The removal methods detach views from the WindowManager, drop them from their group and
 * discard their listeners, and a group left empty is removed.
 */
package com.mitabex.libs.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class FloatViewManager {

	/**
	 * Created lazily by getInstance; only the first caller's context is used.
	 */
	static FloatViewManager sFloatViewManager = null;
	WindowManager mWindowManager;
	Context mContext;

	/**
	 * LinkedHashMap keeps insertion order, so getView(id, index) and getLayoutParams(id) follow
	 * the order views were added, with index 0 being the first.
	 */
	SparseArray< LinkedHashMap<View, LayoutParams>> mViews = new SparseArray<LinkedHashMap<View, LayoutParams>>();

	/**
	 * The map itself is synchronized; each listener list is a plain ArrayList guarded by
	 * synchronizing on the list.
	 */
	Map<View, List<OnVisibilityChangedListener>> mListeners = Collections.synchronizedMap(new LinkedHashMap<View, List<OnVisibilityChangedListener>>());

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static FloatViewManager getInstance(Context context) {
		if (sFloatViewManager == null) {
			sFloatViewManager = new FloatViewManager(context);
		}
		return sFloatViewManager;
	}

	public FloatViewManager(Context context) {
		mContext = context.getApplicationContext();
		// Inflation in addView(int) uses the application context, while the WindowManager comes
		// from the context passed in.
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Fills the screen; not-focusable leaves key input to other windows, and not-touch-modal sends
	 * touches outside this window to the windows behind it.
	 */
	public static   LayoutParams getFullScreenLayoutParams() {
		LayoutParams params = new LayoutParams(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
		   LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | LayoutParams.FLAG_TRANSLUCENT_STATUS |
		   LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON |
		   LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_IN_SCREEN |
		   LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_FOCUSABLE);
		params.screenBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		params.format = PixelFormat.TRANSPARENT;
		params.gravity = Gravity.CENTER;
		params.windowAnimations = android.R.style.Animation;
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;
		return params;
	}


	/**
	 * The same flags as getFullScreenLayoutParams minus FLAG_FULLSCREEN, sized to content. Each
	 * call builds a new object, so callers can change it freely.
	 */
	public static LayoutParams getDefaultLayoutParams() {
		LayoutParams params = new LayoutParams(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
		   LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | LayoutParams.FLAG_TRANSLUCENT_STATUS |
		   LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_TOUCH_MODAL |
		   LayoutParams.FLAG_LAYOUT_IN_SCREEN |
		   LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_FOCUSABLE);
		params.screenBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		params.format = PixelFormat.TRANSPARENT;
		params.gravity = Gravity.CENTER;
		params.windowAnimations = android.R.style.Animation;
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		return params;
	}

	public static void hideSystemUI(View mDecorView) {
		if (mDecorView != null) {
			int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			   | View.SYSTEM_UI_FLAG_FULLSCREEN
			   | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			   | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			mDecorView.setSystemUiVisibility(uiFlags);
		}
	}

	public void hideSystemUI(int layoutID) {
		Map<View, LayoutParams> viewMap = mViews.get(layoutID);
		if (viewMap != null) {
			for (View view : viewMap.keySet()) {
				if (view != null) {
					hideSystemUI(view);
				}
			}
		}
	}

	public void addView(int layoutID, LayoutParams layoutParams, View... views) {
		addView(layoutID, layoutParams, false, views);
	}

	/**
	 * A new group is created on demand. A new view is set GONE before it is attached, so it
	 * appears only after setVisible. A null params argument is replaced by defaults once, and that
	 * same object then serves the rest of the call. A view already in the group is not attached
	 * again. With refreshParams it gets the new layout on screen, but the group still maps it to
	 * its old params.
	 */
	public void addView(int layoutID, LayoutParams layoutParams, boolean refreshParams, View... views) {
		if (views != null && views.length > 0) {
			LinkedHashMap<View, LayoutParams> viewMap = null;
			synchronized (mViews) {
				viewMap = mViews.get(layoutID);
				if (viewMap == null) {
					viewMap = new LinkedHashMap<View, LayoutParams>();
					mViews.put(layoutID, viewMap);
				}
			}
			synchronized (viewMap) {

				for (View view : views) {
					LayoutParams prelayoutParams = viewMap.get(view);
					if (prelayoutParams == null) {
						view.setVisibility(View.GONE);
						if (layoutParams == null) {
							layoutParams = getDefaultLayoutParams();
						}
						viewMap.put(view, layoutParams);
						mWindowManager.addView(view, layoutParams);
					} else if (refreshParams&&layoutParams!=null) {
						mWindowManager.updateViewLayout(view, layoutParams);
					}

				}
				viewMap = null;
			}
		}
	}

	/**
	 * Inflates with a null parent, so the root view's size comes only from the window parameters.
	 */
	public View addView(int layoutID, LayoutParams layoutParams) {
		View view = LayoutInflater.from(mContext).inflate(layoutID, null);
		addView(layoutID, layoutParams, view);
		return view;
	}

	public View addView(int layoutID) {
		View view = LayoutInflater.from(mContext).inflate(layoutID, null);
		addView(layoutID, null, view);
		return view;
	}

	/**
	 * Copies the key set into a list to index it; an unknown ID or an index outside 0..size-1
	 * gives null.
	 */
	public View getView(int layoutID, int index) {
		LinkedHashMap<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
		}
		View view = null;
		if (viewMap != null && index >= 0 && index < viewMap.size()) {
			synchronized (viewMap) {
				ArrayList<View> viewKeys = new ArrayList<View>(viewMap.keySet());
				view = viewKeys.get(index);
				viewKeys = null;
			}
		}
		viewMap = null;
		return view;
	}

	public View getView(int layoutID) {
		return getView(layoutID, 0);
	}

	/**
	 * Searches every group, because the caller gives no layout ID.
	 */
	public void removeView(View rmview) {
		if (rmview != null) {
			synchronized (mViews) {

				for (int i = 0; i < mViews.size(); i++) {
					int id = mViews.keyAt(i);
					Map<View, LayoutParams> viewMap = mViews.valueAt(i);
					if (viewMap != null) {
						synchronized (viewMap) {
							for (View view : viewMap.keySet()) {
								if (rmview.equals(view)) {
									mWindowManager.removeView(view);
									viewMap.remove(view);
									mListeners.remove(view);
									if (viewMap.isEmpty()) {
										mViews.remove(id);
									}
									// the key set was modified, so iteration must stop here
									break;
								}
							}
						}
					}

				}
			}
		}
	}

	/**
	 * The group leaves mViews before its views are detached, so lookups running at the same time
	 * stop finding it.
	 */
	public void removeView(int layoutID) {
		Map<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
			mViews.remove(layoutID);
		}
		if (viewMap != null) {
			synchronized (viewMap) {
				for (View view : viewMap.keySet()) {
					mWindowManager.removeView(view);
					// A removed view's visibility listeners go with it.
					mListeners.remove(view);
				}
			}
		}
		synchronized (mViews) {
			mViews.remove(layoutID);
		}
	}

	/**
	 * Acts only if the view is registered under this ID; a view registered under another ID is
	 * left alone.
	 */
	public void removeView(int layoutID, View rmview) {
		Map<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
		}
		if (viewMap != null) {
			synchronized (viewMap) {
				if (viewMap.containsKey(rmview)) {
					mWindowManager.removeView(rmview);
					viewMap.remove(rmview);
					mListeners.remove(rmview);
					if (viewMap.isEmpty()) {
						synchronized (mViews) {
							mViews.remove(layoutID);
						}
					}
				}
			}
		}

	}

	/**
	 * Only views whose shown state differs from the request get a task. For example, visible =
	 * true with a GONE view gives true ^ false, so a task is posted. new Handler() binds to the
	 * calling thread's Looper, so the calling thread must have one. Listeners run in the posted
	 * task after setVisibility.
	 */
	public void setVisible(final int layoutID, final boolean visible) {
		Map<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
		}
		if (viewMap != null) {
			synchronized (viewMap) {
				for (final View view : viewMap.keySet()) {
					if (view != null && visible ^ view.isShown()) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								view.setVisibility(visible ? View.VISIBLE : View.GONE);
								List<OnVisibilityChangedListener> listeners = mListeners.get(view);
								if (listeners != null) {
									synchronized (listeners) {
										for (OnVisibilityChangedListener change : listeners) {
											if (change != null) {
												change.onChanged(view, visible);
											}
										}
									}
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Posts to the main Looper, so any thread may call it.
	 */
	public void setVisible(final int layoutID, final View view, final boolean visible) {
		Map<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
		}
		if (viewMap != null) {
			synchronized (viewMap) {
				if (viewMap.containsKey(view)) {
					if (visible ^ view.isShown()) {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								view.setVisibility(visible ? View.VISIBLE : View.GONE);
								List<OnVisibilityChangedListener> listeners = mListeners.get(view);
								if (listeners != null) {
									synchronized (listeners) {
										for (OnVisibilityChangedListener change : listeners) {
											if (change != null) {
												change.onChanged(view, visible);
											}
										}
									}
								}
							}
						});
					}
				}
			}
		}

	}

	/**
	 * True only for a group that exists and holds at least one view.
	 */
	public boolean hasView(int layoutID) {
		synchronized (mViews) {
			Map<View, LayoutParams> viewMap = mViews.get(layoutID);
			if (viewMap != null) {
				return viewMap.size() != 0;
			}
			return false;
		}
	}

	/**
	 * Null entries are skipped; an unknown or empty group gives false.
	 */
	public boolean isShown(int layoutID) {
		Map<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
		}
		if (viewMap != null && viewMap.size() > 0) {
			synchronized (viewMap) {
				for (View view : viewMap.keySet()) {
					if (view != null && !view.isShown()) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the shown state from the first group that holds the view; an unregistered view gives
	 * false.
	 */
	public boolean isShown(View cmview) {
		if (cmview != null) {
			synchronized (mViews) {
				for (int i = 0; i < mViews.size(); i++) {
					Map<View, LayoutParams> viewMap = mViews.valueAt(i);
					if (viewMap != null) {
						synchronized (viewMap) {
							for (View view : viewMap.keySet()) {
								if (cmview.equals(view)) {
									return cmview.isShown();
								}
							}
						}

					}

				}
			}
		}
		return false;
	}

	public boolean isShown(int layoutID, View cmview) {
		Map<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
		}
		if (viewMap != null) {
			synchronized (viewMap) {
				if (viewMap.containsKey(cmview)) {
					return cmview.isShown();
				}
			}
		}
		return false;
	}

	/**
	 * Registers the listener on the views under the ID at this moment; views added later do not
	 * get it. Each view's listener is called at once with its current state, even when the
	 * listener was already registered and so not added twice.
	 */
	public void addOnVisibilityChangedListener(int layoutID, OnVisibilityChangedListener onVisibilityChangedListener) {
		if (onVisibilityChangedListener != null) {
			Map<View, LayoutParams> viewMap = null;
			synchronized (mViews) {
				viewMap = mViews.get(layoutID);
			}
			if (viewMap != null && viewMap.size() > 0) {
				synchronized (viewMap) {
					for (View view : viewMap.keySet()) {
						if (view != null) {
							List<OnVisibilityChangedListener> listeners;
							synchronized (mListeners) {
								listeners = mListeners.get(view);
								if (listeners == null) {
									listeners = new ArrayList<OnVisibilityChangedListener>();
									mListeners.put(view, listeners);
								}
							}
							synchronized (listeners) {
								if (!listeners.contains(onVisibilityChangedListener)) {
									listeners.add(onVisibilityChangedListener);
								}
							}
							onVisibilityChangedListener.onChanged(view, view.isShown());
						}
					}
				}
			}
		}
	}

	/**
	 * Works on any view, registered in a group or not, and reports its current state right away.
	 */
	public void addOnVisibilityChangedListener(View view, OnVisibilityChangedListener onVisibilityChangedListener) {
		if (view != null) {
			List<OnVisibilityChangedListener> listeners;
			synchronized (mListeners) {
				listeners = mListeners.get(view);
				if (listeners == null) {
					listeners = new ArrayList<OnVisibilityChangedListener>();
					mListeners.put(view, listeners);
				}
			}
			synchronized (listeners) {
				if (!listeners.contains(onVisibilityChangedListener)) {
					listeners.add(onVisibilityChangedListener);
				}
			}
			onVisibilityChangedListener.onChanged(view, view.isShown());
		}
	}

	/**
	 * A view whose list becomes empty is dropped from mListeners.
	 */
	public void removeOnVisibilityChangedListener(int layoutID, OnVisibilityChangedListener onVisibilityChangedListener) {
		if (onVisibilityChangedListener != null) {
			Map<View, LayoutParams> viewMap = null;
			synchronized (mViews) {
				viewMap = mViews.get(layoutID);
			}
			if (viewMap != null && viewMap.size() > 0) {
				synchronized (viewMap) {
					for (View view : viewMap.keySet()) {
						if (view != null) {
							List<OnVisibilityChangedListener> listeners = mListeners.get(view);
							if (listeners != null) {
								synchronized (listeners) {
									listeners.remove(onVisibilityChangedListener);
									if (listeners.isEmpty()) {
										synchronized (mListeners) {
											mListeners.remove(view);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void removeOnVisibilityChangedListener(View view, OnVisibilityChangedListener onVisibilityChangedListener) {
		if (view != null) {
			List<OnVisibilityChangedListener> listeners = mListeners.get(view);
			if (listeners != null) {
				synchronized (listeners) {
					listeners.remove(onVisibilityChangedListener);
					if (listeners.isEmpty()) {
						synchronized (mListeners) {
							mListeners.remove(view);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first non-null params in insertion order, which are usually those of the first
	 * view added.
	 */
	public LayoutParams getLayoutParams(int layoutID) {
		Map<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
		}
		if (viewMap != null) {
			synchronized (viewMap) {
				for (LayoutParams params : viewMap.values()) {
					if (params != null) {
						return params;
					}
				}
			}
		}
		return null;
	}

	public LayoutParams getLayoutParams(int layoutID, View view) {
		if (view != null) {
			Map<View, LayoutParams> viewMap = null;
			synchronized (mViews) {
				viewMap = mViews.get(layoutID);
			}
			if (viewMap != null) {
				synchronized (viewMap) {
					LayoutParams params = viewMap.get(view);
					if (params != null) {
						return params;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The first group holding the view decides the result.
	 */
	public LayoutParams getLayoutParams(View view) {
		if (view != null) {
			synchronized (mViews) {
				for (int i = 0; i < mViews.size(); i++) {
					Map<View, LayoutParams> viewMap = mViews.valueAt(i);
					if (viewMap != null) {
						synchronized (viewMap) {
							LayoutParams params = viewMap.get(view);
							if (params != null) {
								return params;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Stores this one params object for every view in the group, so a later in-place change to it,
	 * such as from updateViewLayoutType, reaches all of them.
	 */
	public void updateViewLayout(int layoutID, LayoutParams params) {
		if (params != null) {
			Map<View, LayoutParams> viewMap = null;
			synchronized (mViews) {
				viewMap = mViews.get(layoutID);
			}
			if (viewMap != null) {
				synchronized (viewMap) {
					for (View view : viewMap.keySet()) {
						if (view != null) {
							viewMap.put(view, params);
							mWindowManager.updateViewLayout(view, params);
						}
					}
				}
			}
		}
	}

	/**
	 * Changes the stored params in place, so the new type also shows up in later getLayoutParams
	 * calls and in any other view sharing that object.
	 */
	public void updateViewLayoutType(int layoutID, int changeType) {
		Map<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
		}
		if (viewMap != null) {
			synchronized (viewMap) {
				for (Entry<View, LayoutParams> entry : viewMap.entrySet()) {
					View view = entry.getKey();
					LayoutParams params = entry.getValue();
					if (params != null) {
						params.type = changeType;
						mWindowManager.updateViewLayout(view, params);
					}
				}
			}
		}
	}

	/**
	 * Clears the bits in {@code mask} and then sets {@code changeFlag} on the
	 * window flags of every view of the layout.
	 */
	public void updateViewLayoutFlag(int layoutID, int mask, int changeFlag) {
		Map<View, LayoutParams> viewMap = null;
		synchronized (mViews) {
			viewMap = mViews.get(layoutID);
		}
		if (viewMap != null) {
			synchronized (viewMap) {
				for (Entry<View, LayoutParams> entry : viewMap.entrySet()) {
					View view = entry.getKey();
					LayoutParams params = entry.getValue();
					if (params != null) {
						// For example, flags 0b1011 with mask 0b0011 and changeFlag 0b0100 give
						// 0b1000, then 0b1100.
						params.flags &= ~mask;
						params.flags |= changeFlag;
						mWindowManager.updateViewLayout(view, params);
					}
				}
			}
		}
	}

	/**
	 * Every caller in this code ignores the returned int.
	 */
	public interface OnVisibilityChangedListener {
		public int onChanged(View view, boolean visible);
	}
}
