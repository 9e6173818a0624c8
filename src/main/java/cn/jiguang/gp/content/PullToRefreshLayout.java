/*
 * Stacks three children, a header, a content view and a footer, and shifts them together
 * vertically. Dragging down past the header's height starts a refresh, and dragging up past the
 * footer's height starts a load. dispatchTouchEvent turns finger movement into pullDownDistance (0
 * or above) or pullUpDistance (0 or below), divided by a damping factor, and moves the setState
 * state machine. onLayout offsets every child by the sum of the two distances. After a release, or
 * after finishRefresh or finishLoad, a MessageTimer ticks updateHandler every 5 ms to retract step
 * by step, and the retraction halts at the threshold while a refresh or load runs.
 */
package cn.jiguang.gp.content;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.gp.R;

import java.util.Timer;
import java.util.TimerTask;

public class PullToRefreshLayout extends RelativeLayout {

	/**
	 * STATE_PULL_TO_REFRESH is entered once the header passes refreshThreshold and shows the
	 * release-to-refresh text. STATE_RELEASE_TO_REFRESH is the pull-up counterpart and shows the
	 * release-to-load text.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_REFRESHING = 2;
	private static final int STATE_RELEASE_TO_REFRESH = 3;
	private static final int STATE_LOADING = 4;
	private static final int STATE_FINISHED_REFRESHING = 5;

	/**
	 * For finishRefresh and finishLoad, 0 shows success and any other value shows failure.
	 * autoRefresh passes REFRESH_STATE_AUTO to onRefresh, while a touch-started refresh passes 0.
	 */
	private static final int REFRESH_STATE_SUCCEED = 0;
	private static final int LOAD_STATE_SUCCEED = 0;
	private static final int REFRESH_STATE_AUTO = 2;
	
	private int state = STATE_NORMAL;
	
	/**
	 * The header offset is clamped to between 0 and the measured height. pullUpDistance mirrors it
	 * for the footer, clamped to between minus that height and 0.
	 */
	public float pullDownDistance = 0;
	private float pullUpDistance = 0;
	
	/**
	 * 下拉的临界距离
	 */
	private float refreshThreshold = 200;

	/**
	 * pull up to load 触发的临界距离
	 */
	private float loadThreshold = 200;

	private float downY;
	
	/**
	 * Y of the previous handled event; each move adds the change since then.
	 */
	private float lastY;
	
	/**
	 * 返回顶部的速度
	 */
	public float moveSpeed = 8;

	private RotateAnimation rotateAnimation;
	private RotateAnimation reverseAnimation;

	private View refreshingIcon;
	private View stateIcon;
	private View loadingIcon;
	private View loadStateIcon;
	
	private TextView stateText;
	private TextView loadStateText;
	
	private View headerView;
	private View contentView;
	private View footerView;
	
	private Context context;
	
	private StateListener stateListener;
	private OnRefreshListener refreshListener;
	
	/**
	 * Set by the first onLayout, which binds the children and reads both thresholds.
	 */
	private boolean initialized = false;
	
	private MessageTimer messageTimer;
	
	/**
	 * Set when the user drags the header during a refresh or the footer during a load. While it is
	 * set, updateHandler skips the hold at the threshold. ACTION_UP clears it only when the
	 * release is past a threshold.
	 */
	private boolean pullLocked = false;
	
	/**
	 * Divides finger movement and is recomputed on every move; it starts at 2.
	 */
	private float damping = 2.0f;
	
	/**
	 * Cleared when a drag reverses past zero, so the same gesture crosses into the other direction
	 * instead of re-entering this one.
	 */
	private boolean canPullDown = true;
	private boolean canPullUp = true;
	
	/**
	 * 0 normally. After a second pointer goes down or up it is -1, and the next move skips its
	 * distance change and resets it to 0. This is needed because getY can jump when the tracked
	 * pointer changes.
	 */
	private int touchLock;
	
	public PullToRefreshLayout(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Runs from every constructor. Children don't exist yet, so binding them waits for onLayout.
	 * Both animations get a linear interpolator so the icons spin at a constant speed.
	 */
	private void init(Context context) {
		this.context = context;
		messageTimer = new MessageTimer(updateHandler);
		
		
		reverseAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.reverse_anim);
		rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);

		LinearInterpolator lir = new LinearInterpolator();
		reverseAnimation.setInterpolator(lir);
		rotateAnimation.setInterpolator(lir);
	}
	
	private void startTimer() {
		messageTimer.start(5);
	}

	private void resetFlags() {
		canPullDown = true;
		canPullUp = true;
	}

	/**
	 * The views touched here are bound in onLayout, so this must not run before the first layout.
	 * STATE_NORMAL resets the header and footer text and hides the result icons.
	 * STATE_FINISHED_REFRESHING only notifies stateListener.
	 */
	private void setState(int state) {
		this.state = state;
		switch (state) {
		case STATE_NORMAL:
			stateIcon.setVisibility(View.GONE);
			stateText.setText(R.string.pull_to_refresh);
			loadStateIcon.setVisibility(View.GONE);
			loadStateText.setText(R.string.pullup_to_load);
			if (stateListener != null) {
				stateListener.onReset();
			}
			break;
		case STATE_PULL_TO_REFRESH:
			stateText.setText(R.string.release_to_refresh);
			break;
		case STATE_REFRESHING:
			refreshingIcon.setVisibility(View.VISIBLE);
			refreshingIcon.startAnimation(rotateAnimation);
			stateText.setText(R.string.refreshing);
			break;
		case STATE_RELEASE_TO_REFRESH:
			loadStateText.setText(R.string.release_to_load);
			break;
		case STATE_LOADING:
			loadingIcon.setVisibility(View.VISIBLE);
			loadingIcon.startAnimation(rotateAnimation);
			loadStateText.setText(R.string.loading);
			break;
		case STATE_FINISHED_REFRESHING:
			if (stateListener != null) {
				stateListener.onReset();
			}
			break;
		}
	}

	/**
	 * 开始自动进行刷新
	 */
	public void autoRefresh() {
		// Lowers the header by moveSpeed every 20 ms until it reaches refreshThreshold, then
		// refreshes. With a threshold of 200 and moveSpeed 8 this takes 25 steps, about half a
		// second.
		new RefreshTask().execute(new Integer[] { 20 });
	}
	
	/**
	 * 刷新结束
	 */
	public void finishRefresh(int result) {
		refreshingIcon.clearAnimation();
		refreshingIcon.setVisibility(View.GONE);
		switch (result) {
		case REFRESH_STATE_SUCCEED:
			stateIcon.setVisibility(View.VISIBLE);
			stateText.setText(R.string.refresh_succeed);
			stateIcon.setBackgroundResource(R.drawable.refresh_succeed);
			break;
		default:
			stateIcon.setVisibility(View.VISIBLE);
			stateText.setText(R.string.refresh_fail);
			stateIcon.setBackgroundResource(R.drawable.refresh_failed);
			break;
		}
		
		// While the header still shows, the result stays visible for 1000 ms before retraction
		// starts. The new Handler binds to the calling thread's Looper, so call this method from a
		// Looper thread such as the UI thread.
		if (pullDownDistance > 0) {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					setState(STATE_FINISHED_REFRESHING);
					startTimer();
				}
			};
			handler.sendEmptyMessageDelayed(0, 1000);
		} else {
			setState(STATE_FINISHED_REFRESHING);
			startTimer();
		}
	}

	/**
	 * 加载结束
	 */
	public void finishLoad(int result) {
		loadingIcon.clearAnimation();
		loadingIcon.setVisibility(View.GONE);
		switch (result) {
		case LOAD_STATE_SUCCEED:
			loadStateIcon.setVisibility(View.VISIBLE);
			loadStateText.setText(R.string.load_succeed);
			loadStateIcon.setBackgroundResource(R.drawable.load_succeed);
			break;
		default:
			loadStateIcon.setVisibility(View.VISIBLE);
			loadStateText.setText(R.string.load_fail);
			loadStateIcon.setBackgroundResource(R.drawable.load_failed);
			break;
		}
		// Footer counterpart of finishRefresh: pullUpDistance is negative while the footer shows.
		// This method also ends in STATE_FINISHED_REFRESHING.
		if (pullUpDistance < 0) {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					setState(STATE_FINISHED_REFRESHING);
					startTimer();
				}
			};
			handler.sendEmptyMessageDelayed(0, 1000);
		} else {
			setState(STATE_FINISHED_REFRESHING);
			startTimer();
		}
	}

	/**
	 * The header and footer layouts must contain these ids; otherwise setState and the finish
	 * methods dereference null.
	 */
	private void findViews() {
		stateText = (TextView) headerView.findViewById(R.id.state_tv);
		refreshingIcon = headerView.findViewById(R.id.refreshing_icon);
		stateIcon = headerView.findViewById(R.id.state_iv);
		loadStateText = (TextView) footerView.findViewById(R.id.loadstate_tv);
		loadingIcon = footerView.findViewById(R.id.loading_icon);
		loadStateIcon = footerView.findViewById(R.id.loadstate_iv);
	}

	/**
	 * Handles the gesture before the children, then always passes the event on (possibly rewritten
	 * as a cancel) and always returns true.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    switch (ev.getActionMasked()) {
	        case MotionEvent.ACTION_DOWN:
	        	// A new touch stops any running retraction, so the finger takes over the current
	        	// offset.
	        	downY = ev.getY();
	        	lastY = downY;
				messageTimer.cancel();
				touchLock = 0;
				resetFlags();
				break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	        case MotionEvent.ACTION_POINTER_UP:
	        	touchLock = -1;
	        	break;
	        case MotionEvent.ACTION_UP:
	    		// Releasing past a threshold clears pullLocked, so updateHandler again holds the
	    		// header or footer at the threshold.
	    		if (pullDownDistance > refreshThreshold || -pullUpDistance > loadThreshold) {
	    			pullLocked = false;
	    		}
	    		if (state == STATE_PULL_TO_REFRESH) {
	    			setState(STATE_REFRESHING);
	    			if (refreshListener != null) {
	    				refreshListener.onRefresh(this, 0);
	    			}
	    		} else if (state == STATE_RELEASE_TO_REFRESH) {
	    			setState(STATE_LOADING);
	    			if (refreshListener != null) {
	    				refreshListener.onLoadMore(this);
	    			}
	    		}			
	    		// Retraction starts after every release. In REFRESHING or LOADING it stops at the
	    		// threshold.
	    		startTimer();
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	if(touchLock == 0){
	        		// Pull-down continues while the header is out. Otherwise it starts only when
	        		// the content's isReady() is true, canPullDown is set and no load runs.
	        		// Failing that, pull-up is tried the same way using isActive().
	        		if (pullDownDistance > 0 || (((StateProvider)contentView).isReady() && canPullDown && state != STATE_LOADING)) {
	        			pullDownDistance += (ev.getY() - lastY) / damping;
	        			// Dragging back past zero ends pull-down for this gesture and allows
	        			// pull-up.
	        			if (pullDownDistance < 0) {
	        				pullDownDistance = 0;
	        				canPullDown = false;
	        				canPullUp = true;
	        			}
	        			if (pullDownDistance > getMeasuredHeight()) {
	        				pullDownDistance = getMeasuredHeight();
	        			}
	        			if (state == STATE_REFRESHING) {
	        				pullLocked = true;
	        			}
	        		} else if (pullUpDistance < 0 || (((StateProvider)contentView).isActive() && canPullUp && state != STATE_REFRESHING)) {
					pullUpDistance += (ev.getY() - lastY) / damping;
					if (pullUpDistance > 0) {
						pullUpDistance = 0;
						canPullDown = true;
						canPullUp = false;
					}
					if (pullUpDistance < -getMeasuredHeight()) {
						pullUpDistance = -getMeasuredHeight();
					}
					if (state == STATE_LOADING) {
						pullLocked = true;
					}
	        		} else {
	        			// Neither direction applies, so both flags are reset and either direction
	        			// can start on the next move.
	        			resetFlags();
	        		}
	        	}else{
	        		touchLock = 0;
	        	}
	

	    		// damping = 2 + 2·tan(π/2·total/height). With a height of 1000 it is 2 at rest and
	    		// 4 at a total of 500, where a 40 px finger move adds 10 px. It grows without
	    		// bound as the total nears the height.
	    		lastY = ev.getY();
	    		// 根据下拉距离改变比例
	    		damping = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (pullDownDistance + Math.abs(pullUpDistance))));
	    		if (pullDownDistance > 0 || pullUpDistance < 0) {
					requestLayout();
	    		}
	    		if (pullDownDistance > 0) {
	    			// With a threshold of 200, pulling to 210 from NORMAL arms the refresh, and
	    			// dropping back to 190 disarms it. Dropping back also clears a finished state.
	    			if (pullDownDistance <= refreshThreshold && (state == STATE_PULL_TO_REFRESH || state == STATE_FINISHED_REFRESHING)) {
	    				setState(STATE_NORMAL);
					}
					if (pullDownDistance >= refreshThreshold && state == STATE_NORMAL) {
						setState(STATE_PULL_TO_REFRESH);
					}  		
	    		} else if (pullUpDistance < 0) {
	    			if (-pullUpDistance <= loadThreshold && (state == STATE_RELEASE_TO_REFRESH || state == STATE_FINISHED_REFRESHING)) {
	    				setState(STATE_NORMAL);
	    			}
	    			if (-pullUpDistance >= loadThreshold && state == STATE_NORMAL) {
	    				setState(STATE_RELEASE_TO_REFRESH);
	    			}
	    		}

				// Once the combined offset exceeds 8 px, the children receive ACTION_CANCEL, so a
				// drag does not also act as a press on the content.
				if(pullDownDistance + Math.abs(pullUpDistance) > 8){
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
	        	break;
	    }
	    super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Log.d("Test","Test");
		// Children are bound by index: 0 header, 1 content, 2 footer. Each threshold, replacing
		// the default 200, becomes the height of the first child inside the header and footer,
		// which must therefore be ViewGroups.
		if (!initialized) {
			headerView = getChildAt(0);
			contentView = getChildAt(1);
			footerView = getChildAt(2);
			initialized = true;
			
			findViews();
			refreshThreshold = ((ViewGroup)headerView).getChildAt(0).getMeasuredHeight();
			loadThreshold = ((ViewGroup)footerView).getChildAt(0).getMeasuredHeight();
		}
		
		// All three children shift by pullDownDistance + pullUpDistance. With pullDownDistance
		// 120, the header spans 120 minus its height to 120 and the content starts at 120.
		headerView.layout(
				0, 
				(int) (pullDownDistance + pullUpDistance) - headerView.getMeasuredHeight(),
				headerView.getMeasuredWidth(),
				(int) (pullDownDistance + pullUpDistance));

		contentView.layout(
				0, 
				(int) (pullDownDistance + pullUpDistance),
				contentView.getMeasuredWidth(),
				(int) (pullDownDistance + pullUpDistance) + contentView.getMeasuredHeight());

		footerView.layout(
				0, 
				(int) (pullDownDistance + pullUpDistance) + contentView.getMeasuredHeight(),
				footerView.getMeasuredWidth(),
				(int) (pullDownDistance + pullUpDistance) + contentView.getMeasuredHeight() + footerView.getMeasuredHeight());
	}

	/**
	 * Runs once per timer tick on the Looper thread that created this view, moving the offset
	 * toward zero by moveSpeed.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// moveSpeed = 8 + 5·tan(π/2·total/height): 8 at rest and 13 at half the height, so a
			// longer pull retracts faster.
			moveSpeed = (float) (8+5*Math.tan(Math.PI/2/getMeasuredHeight()*(pullDownDistance + Math.abs(pullUpDistance))));
			
			// While refreshing or loading and not locked, retraction stops at the threshold so the
			// header or footer stays visible, with no further step.
			if (!pullLocked) {
				if (state == STATE_REFRESHING && pullDownDistance <= refreshThreshold) {
					pullDownDistance = refreshThreshold;
					messageTimer.cancel();					
					requestLayout();
					return;
				} else if (state == STATE_LOADING && -pullUpDistance <= loadThreshold) {
					pullUpDistance = -loadThreshold;
					messageTimer.cancel();
					requestLayout();
					return;
				}
			}
			
			// The header retracts first; the footer moves only once pullDownDistance is 0.
			if (pullDownDistance > 0) {
				pullDownDistance -= moveSpeed;
			} else if (pullUpDistance < 0) {
				pullUpDistance += moveSpeed;
			}
			

			// An overshoot clamps to 0 and stops the timer. State returns to NORMAL unless a
			// refresh or load is still running.
			if (pullDownDistance < 0) {
				pullDownDistance = 0;
				if (state != STATE_REFRESHING && state != STATE_LOADING) {
					setState(STATE_NORMAL);
				}
				messageTimer.cancel();
				requestLayout();
			}
			if (pullUpDistance > 0) {
				pullUpDistance = 0;
				if (state != STATE_REFRESHING && state != STATE_LOADING) {
					setState(STATE_NORMAL);
				}
				messageTimer.cancel();
				requestLayout();
			}

			Log.d("handle","handle");
			// 刷新布局,会自动调用onLayout
			requestLayout();
			
			// Stops ticking once both offsets are back at zero.
			if (pullDownDistance + Math.abs(pullUpDistance) == 0)  {
				messageTimer.cancel();
			}
		}

	};

	public void setOnPullToRefreshLayoutStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}
	
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface StateListener {
		public void onReset();
	}
	
	public interface OnRefreshListener {
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout, int type);
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
	
	/**
	 * Keeps at most one repeating task on one Timer thread. Each tick only posts an empty message,
	 * so the retraction work runs on the handler's thread.
	 */
	class MessageTimer {

		private Timer timer;
		private SendMessageTask refreshTask;
		private Handler handler;

		public MessageTimer(Handler handler) {
			this.handler = handler;
			timer = new Timer();
		}
		
		public void cancel() {
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
		}
		
		/**
		 * delay is the period: the first tick fires at once, then one every delay ms. Any earlier
		 * task is cancelled first.
		 */
		public void start(long delay) {
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
			refreshTask = new SendMessageTask(handler);
			timer.schedule(refreshTask, 0, delay);
		}
		
		class SendMessageTask extends TimerTask {
			private Handler handler;
			public SendMessageTask(Handler handler) {
				this.handler = handler;
			}
			public void run() {
				this.handler.obtainMessage().sendToTarget();
			}
		}
	}
	
	/**
	 * doInBackground raises pullDownDistance on a worker thread, sleeping params[0] ms per step.
	 * The progress callbacks arm the refresh once past the threshold and request a layout.
	 * onPostExecute starts the refresh and the timer, which then holds the header at the
	 * threshold.
	 */
	private class RefreshTask extends AsyncTask<Integer, Float, String>{
		protected String runRefreshAnimation(Integer... params){
			while (pullDownDistance < 1.0 * refreshThreshold) {
				pullDownDistance += moveSpeed;
				publishProgress(pullDownDistance);
				try {
					// An interrupted sleep is only printed, and the loop keeps stepping.
					Thread.sleep(params[0]);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		protected void onAnimationDone(String result){
			setState(STATE_REFRESHING);
			if (refreshListener != null) {
				refreshListener.onRefresh(PullToRefreshLayout.this, REFRESH_STATE_AUTO);
			}
			startTimer();
		}
		
		protected void onProgress(Float... values){
			if (pullDownDistance > refreshThreshold) {
				setState(STATE_PULL_TO_REFRESH);
			}
			requestLayout();
		}

		@Override
		protected String doInBackground(Integer... params) {
			return runRefreshAnimation(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onAnimationDone(result);
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			onProgress(values);
		}
	}

}
