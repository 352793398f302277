/*
 * Shows a draggable floating icon window plus a 50-pixel strip along the top of the screen, and
 * remembers where the icon was dropped. getLayoutParams places both windows and records their
 * layout ids, onWindowCreated binds the icon's views and installs the touch handler, and showView
 * and hideView add or remove both windows through mHandler. A short press reports a tap to
 * pointListener, while a drag moves the icon and saves its top-left corner in the
 * "move_point_position" store. After showView, twUpdate refreshes the icon window twice when
 * needFlush is set.
 */
package com.calroza.extend;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitabex.libs.store.XmlStore;
import com.mitabex.libs.view.BaseWindows;

public class MovePointWindow extends BaseWindows
{

	ImageView move_img;
	RelativeLayout moveIcon;
	WindowManager.LayoutParams mLayoutParams;
	TextView text;
	View mRootView;
	/**
	 * Finger offset inside the icon at ACTION_DOWN. It is subtracted from the raw coordinates so
	 * the icon keeps the same grab point under the finger.
	 */
	int move_start_pos_x;
	int move_start_pos_y;
	/**
	 * Raw screen point of ACTION_DOWN, used only for the 10-pixel drag threshold.
	 */
	int move_start_x;
	int move_start_y;
	/**
	 * Set once a gesture has moved more than 10 pixels. It tells a drag from a tap, and twUpdate
	 * stops refreshing while it is true.
	 */
	boolean move_status;
	int Resid = 0;
	int LeftTopresid = 0;
	pointListener mPointListener;

	int screenWidth;
	int screenHeight;
	int point_X;
	int point_Y;
	Handler mHandler = new Handler();
	XmlStore xmlStore;
	Context mContext;
	/**
	 * Refreshes twUpdate may still run: showView sets it to 2 and hideView sets it to 0.
	 */
	int isShow = 0;
	int designer = -1;
	boolean needFlush = false;

	/**
	 * @param context
	 * @param design
	 * @param NeedFlush
	 *        为 true 时，显示后会刷新"移动点"界面。
	 */
	public MovePointWindow(Context context, int design, boolean NeedFlush)
	{
		super(context);
		mContext = context;
		designer = design;
		needFlush = NeedFlush;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		xmlStore = new XmlStore(mContext, "move_point_position");
		point_X = xmlStore.getInt("X", 0);
		point_Y = xmlStore.getInt("Y", 100);
		// A saved point off the screen falls back to (0, 100); y is kept at 50 or more so the icon
		// stays below the top strip.
		if (point_Y < 50 || point_Y > screenHeight)
			point_Y = 100;
		if (point_X < 0 || point_X > screenWidth)
			point_X = 0;
		Log.i("save", "-----------------x=" + point_X + " y=" + point_Y);
		// Resid and LeftTopresid are set only in getLayoutParams, so they are nonzero here only if
		// create() asked for layout params. The windows are then removed so that nothing shows
		// until showView.
		create();
		if (Resid != 0)
			removeView(Resid);
		if (LeftTopresid != 0)
			removeView(LeftTopresid);
	}

	private void touch(final int resid)
	{
		if (null == mRootView)
			return;
		moveIcon.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				int act = event.getAction();
				switch (act)
				{
				case MotionEvent.ACTION_DOWN:
					Log.i("TOUCH down ", "-----------------x=" + x + " y=" + y);
					move_img.setImageResource(R.drawable.bentian_settings_list_icon_selected);
					move_start_x = x;
					move_start_y = y;
					move_status = false;
					// Raw values are screen coordinates, while getX/getY are relative to the
					// touched view.
					move_start_pos_x = (int) event.getX();
					move_start_pos_y = (int) event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					if (move_status)
					{
						// Example: raw x 300 with a grab offset of 20 gives x 280. On a
						// 1024-pixel-wide screen with a 120-pixel icon, x is capped at 904.
						int pos_x = x - move_start_pos_x;
						int pos_y = y - move_start_pos_y;
						if (pos_x < 0)
							pos_x = 0;
						if (pos_y < 50)
							pos_y = 50;
						if (view.getWidth() + pos_x > screenWidth)
							pos_x = screenWidth - view.getWidth();
						if (view.getHeight() + pos_y > screenHeight)
							pos_y = screenHeight - view.getHeight();
						mLayoutParams.y = pos_y;
						mLayoutParams.x = pos_x;
						updateViewLayout(resid, mLayoutParams);

					} else if ((Math.abs(x - move_start_x) > 10) || (Math.abs(y - move_start_y) > 10))
						move_status = true;
					break;
				case MotionEvent.ACTION_UP:
					move_img.setImageResource(R.drawable.bentian_settings_list_icon_not_selected);
					Log.i("TOUCH up ", "-----------------x=" + x + " y=" + y);
					if (!move_status)
					{

						if (null != mPointListener)
						{
							mPointListener.ButtonPoint();
						}
					} else
					{
						// Clamped again with the same bounds before saving, so a later constructor
						// reloads a point that is on the screen.
						point_X = mLayoutParams.x;
						point_Y = mLayoutParams.y;
						if (point_X < 0)
							point_X = 0;
						if (point_Y < 50)
							point_Y = 50;
						if (point_X + view.getWidth() > screenWidth)
							point_X = screenWidth - view.getWidth();
						if (point_Y + view.getHeight() > screenHeight)
							point_Y = screenHeight - view.getHeight();
						xmlStore.putInt("X", point_X);
						xmlStore.putInt("Y", point_Y);
						Log.i("save lay", "-----------------x=" + mLayoutParams.x + " y=" + mLayoutParams.y);
					}
					move_status = false;
					break;
				}
				return true;
			}
		});

	}

	@Override
	public void onWindowCreated(int resid, View view)
	{
		if (null != view)
		{
			if (resid == R.layout.move_icon_layout)
			{
				mRootView = view;
				move_img = view.findViewById(R.id.aux_move_imageView1);
				moveIcon = view.findViewById(R.id.aux_move_layout);
				text = view.findViewById(R.id.text);
				if (designer == Utils.DESIGN_IS_NWD)
					text.setText(R.string.exit360view);
				else
					text.setText(R.string.exit_frong_view);
				touch(resid);
			}
		}
	}

	@Override
	public void release()
	{
		// A show, refresh or FlushView re-add still pending would add the windows back.
		mHandler.removeCallbacksAndMessages(null);
		super.dismiss();
	}

	@Override
	public WindowManager.LayoutParams getLayoutParams(int resid)
	{
		WindowManager.LayoutParams lp = super.getLayoutParams(resid);

		if (resid == R.layout.move_icon_layout)
		{
			mLayoutParams = lp;
			Resid = resid;
			// TOP|LEFT gravity makes x and y absolute offsets from the top-left corner, which
			// matches how the drag code computes them.
			lp.gravity = Gravity.TOP | Gravity.LEFT;

			lp.x = point_X;
			lp.y = point_Y;
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

			mContext.getApplicationInfo();
			if (designer != Utils.DESIGN_IS_NWD)
				lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			else
				lp.type = 2034;
			Log.i("getLayoutParams", "====x=" + point_X + " y=" + point_Y);
		}
		if (resid == R.layout.lefttoplayer)
		{
			LeftTopresid = resid;
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			// The strip is 50 pixels high, the same value as the minimum y used for the icon.
			lp.height = 50;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.x = 0;
			lp.y = 0;
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

			mContext.getApplicationInfo();

			lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

		}
		return lp;
	}

	@Override
	public int[] getLayoutResourceIDs()
	{

		return new int[] { R.layout.move_icon_layout, R.layout.lefttoplayer };

	}

	/*
	 * 移动到最上。
	 */
	public void FlushView()
	{
		// Does nothing until getLayoutParams has run for the icon layout.
		if (mLayoutParams == null || Resid == 0)
		{
			return;
		}
		mHandler.post(new Runnable()
		{
			public void run()
			{
				removeView(Resid);
			}
		});
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				addView(Resid);
			}
		}, 1000);
	}

	private void twUpdate()
	{
		// Each run re-posts itself before flushing. With isShow at 2, flushes happen 1 s and 2 s
		// after showing, and the third run exits. A drag in progress ends the chain without
		// rescheduling.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (mLayoutParams == null || Resid == 0)
					return;
				if (move_status || isShow <= 0 || !needFlush)
					return;
				mHandler.postDelayed(this, 1000);
				Log.i("MovePointWindow", "view flush");
				flushView(Resid);
				isShow--;
			}
		}, 1000);
	}

	public void showView()
	{

		// Waits 1500 ms when refreshes are wanted, otherwise 100 ms. It sets isShow before
		// starting twUpdate, because twUpdate exits when isShow is 0.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				addView(LeftTopresid);
				addView(Resid);
				move_img.setAlpha(0.5f);
				isShow = 2;
				twUpdate();
			}
		}, needFlush?1500:100);
	}

	/**
	 * 隐藏操作
	 */
	public void hideView()
	{
		// Drops any pending show, refresh or re-add first, so a queued addView cannot bring the
		// windows back after hiding.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeView(Resid);
				removeView(LeftTopresid);
				isShow = 0;
			}
		});

	}

	public void updateText(final boolean intoFView)
	{
		// Runs on mHandler's thread, the one that built this object, which is where the view is
		// changed.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Log.i("updateText", (intoFView) ? " 退出\n 前视" : " 进入\n 前视");
				text.setText((intoFView) ? " 退出\n 前视" : " 进入\n 前视");
			}
		});
	}

	public void setPointListener(pointListener mPointListener)
	{
		this.mPointListener = mPointListener;
	}

	/**
	 * The tap path calls only the no-argument ButtonPoint.
	 */
	public static interface pointListener
	{
		void ButtonPoint(int win);

		int ButtonPoint();
	}

}
