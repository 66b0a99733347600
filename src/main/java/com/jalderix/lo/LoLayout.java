package com.jalderix.lo;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jalderix.melu.R;

import java.util.HashMap;

/**
 * Layout for handling child {@link View}-objects inside the layout.
 * 
 * Children without explicit bounds fill the layout.
 */
public class LoLayout extends ViewGroup {

	/**
	 * Rectangles that define the area of the layout that is displayed
	 * by each individual child element.
	 */
	private HashMap<View, Rect> boundsForChildren = new HashMap<View, Rect>();
	private GlobalTouch globalTouch;
  private Bridge bridge;

	
	public LoLayout(LoActivity activity, Bridge bridge) {
		super(activity);
		setId(R.id.lo_layout_id);
    this.bridge = bridge;
		globalTouch = new GlobalTouch(bridge);
		
		// Runs on every layout pass of the window, such as a soft keyboard showing or hiding. It
		// reports the visible display frame as x, y, width and height.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    private Rect r = new Rect();
			@Override
			public void onGlobalLayout() {
			    View rootview = activity.getWindow().getDecorView();
			    rootview.getWindowVisibleDisplayFrame(r);
			    final Rect area = new Rect(r);
				
				// The bridge call goes through the view's event queue rather than running on this
				// callback's thread.
				bridge.getView().queueEvent(new Runnable() {
					@Override
					public void run() {
						bridge.callVisibleAreaChanged(area.left, area.top, area.right-area.left, area.bottom-area.top);						
					}
				});
			}
		});

	}
	
	public GlobalTouch getGlobalTouch() {
		return globalTouch;
	}
	
	/**
	 * Sets the drawing rectangle for a child element
	 * @param element The child in question
	 * @param x The x-coordinate of the rectangle
	 * @param y The y-coordinate of the rectangle 
	 * @param width The width of the desired rectangle
	 * @param height The height of the desired rectangle
	 */
	public void setChildBounds(View element, int x, int y, int width, int height) {
		// Width and height become right and bottom. For example x=10, width=100 gives left 10 and
		// right 110.
		Rect r = new Rect(x, y, x+width, y+height);
		boundsForChildren.put(element, r);
		requestLayout();
	}
	
	/**
	 * Adds a child to the layout
	 * @param element The child to add to the layout
	 */
	public void addChild(View element) {
		// Adding a view that is already a child does nothing.
		if (indexOfChild(element) < 0) {
			addView(element);
		}
	}
	
	/**
	 * Removes a child element from the layout
	 * @param element The child element to remove from the layout
	 */
	public void removeChild(View element) {
		removeView(element);
		// Its bounds are dropped too, so if the view is added again it fills the layout.
		boundsForChildren.remove(element);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Every child is measured at the layout's exact full size, even one with smaller bounds.
		int wspec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int hspec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		
		for(int i = 0 ; i < getChildCount() ; i++) {
			View child = getChildAt(i);
			child.measure(wspec, hspec);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			Rect bounds = boundsForChildren.get(child);
			if (bounds != null) {
				child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
			} else {
				child.layout(l, t, r, b);
			}
		}
	}

	@Override
	public String toString() {
		// During the ViewGroup constructor the field initializer has not run yet, so the map can
		// still be null here.
		if (boundsForChildren == null) {
			return super.toString();
		}
		
		// A nice presentation for debugging...
		StringBuilder s = new StringBuilder();
		s.append("LoLayout:");
		
		for (View v : boundsForChildren.keySet()) {
			Rect r = boundsForChildren.get(v);
			s.append("\n  ").append(v).append(": ").append(r);
		}
		return s.toString();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every touch is passed to GlobalTouch. Returning false never intercepts, so children
		// still get the events.
		globalTouch.motionEvent(event);
		return false;
	}
}
