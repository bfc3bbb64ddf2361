/*
 * Shows a floating cart button with a quantity badge that the user can drag around the screen and
 * tap to open the cart screen. Its position is kept in the shared
 * `myApplication.cartLayoutParams`, so every CartView built later, and each call to `updateView`,
 * reuses the last placement. `onTouch` sees each touch before the click listener: on down it
 * records the finger's offset from the margins, on move it shifts and clamps the margins, and on
 * up it decides whether the gesture was a drag, so `onClick` can skip opening the cart.
 */
package com.garronia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Product;
import com.garronia.module.product_feed.ProductCartActivity;

//********************************************************************
@SuppressLint("ClickableViewAccessibility")
public class CartView extends LinearLayout implements View.OnTouchListener {
//********************************************************************

    private View customView;
    private Context mContext;
    private MyApplication myApplication;

    /**
     * Width and height in pixels of the square button; the constructor replaces this default with
     * the `cart_view_size` dimension.
     */
    private int viewWidth = 90;
    /**
     * Set by `onTouch` on finger-up after a drag, and read and reset by the click listener, so a
     * drag does not also open the cart.
     */
    private boolean ignoreClick = false;
    /**
     * Finger-to-margin offsets taken on finger-down, so the button keeps its grip point while
     * moving; with raw X 300 and leftMargin 250, `_xDelta` is 50.
     */
    private int _xDelta;
    private int _yDelta;
    private int touchDownX;
    private int touchDownY;

    //********************************************************************
    public CartView(final Context context) {
        super(context);

        // save global
        mContext = context;
        // Inflating with `this` as the root attaches the layout to this view and returns `this`,
        // so `customView` is this CartView itself.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewWidth = (int) mContext.getResources().getDimension(R.dimen.cart_view_size);
        myApplication = ((MyApplication) mContext
                .getApplicationContext());
        // load view from XML layout
        customView = inflater.inflate(R.layout.view_cart, this);
        customView.setOnTouchListener(this);
        customView.setSoundEffectsEnabled(false);

        // add event click view
        customView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Runs after `onTouch` has handled the finger-up; a drag only clears the flag, so
                // the next tap works again.
                if (!ignoreClick) {
                    Intent i = new Intent(mContext, ProductCartActivity.class);
                    mContext.startActivity(i);
                } else
                    ignoreClick = false;
            }
        });

        // A saved position from an earlier instance or drag wins over the default corner.
        if (myApplication.cartLayoutParams != null) {
            customView.setLayoutParams(myApplication.cartLayoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) customView
                    .getLayoutParams();
            // A square `viewWidth` x `viewWidth` params is made when none are set yet.
            if (layoutParams == null)
                layoutParams = new RelativeLayout.LayoutParams(viewWidth,
                        viewWidth);
            int gapMargin = (int) mContext.getResources().getDimension(
                    R.dimen.small_margin_gap);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int height = metrics.heightPixels;
            layoutParams.rightMargin = gapMargin;
            // Default spot is near the bottom-right corner; with screen width 1080, `viewWidth`
            // 180 and gap 20, leftMargin is 880.
            layoutParams.leftMargin = ScreenDeviceHelper.width(mContext)
                    - viewWidth - gapMargin;
            layoutParams.bottomMargin = gapMargin;
            // Leaves a tenth of the display height free below; with height 1920, topMargin is 1920
            // - 192 - 180 - 20 = 1528.
            layoutParams.topMargin = (height - (height / 10)) - viewWidth
                    - gapMargin;
            myApplication.cartLayoutParams = layoutParams;
            customView.setLayoutParams(layoutParams);
        }
    }

	//********************************************************************
    public void updateView() {
        // Reapplies the shared position so this instance follows a drag made on another CartView.
        if (myApplication.cartLayoutParams != null)
            customView.setLayoutParams(myApplication.cartLayoutParams);

        // With no cart loaded yet, the badge shows 0.
        if (MyApplication.cart != null)
            updateBadge(MyApplication.cart.total_quantity);
        else
            updateBadge(0);
    }

	//********************************************************************
    public void addToCart(Product product) {
    }
	
	//********************************************************************
    public void updateBadge(int totalQuantity) {
        // The label is looked up on each call rather than cached.
        TextView lblTotalQuantity = (TextView) customView
                .findViewById(R.id.lblTotalQuantity);
        lblTotalQuantity.setText(String.valueOf(totalQuantity));
    }

	//********************************************************************
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
                        .getLayoutParams();
                _xDelta = X - lParams.leftMargin;

                _yDelta = Y - lParams.topMargin;
                touchDownX = X;
                touchDownY = Y;
                break;
            case MotionEvent.ACTION_UP:
                // A finger-up more than 15 raw pixels from the finger-down on either axis counts
                // as a drag.
                if (Math.abs(X - touchDownX) > 15 || Math.abs(Y - touchDownY) > 15)
                    ignoreClick = true;
                else
                    ignoreClick = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                        .getLayoutParams();
                int gapMargin = (int) mContext.getResources().getDimension(
                        R.dimen.small_margin_gap);
                int topBarHeight = (int) mContext.getResources().getDimension(
                        R.dimen.actionbar_height);

                // The left margin never goes below `gapMargin`, so the button stays off the left
                // edge.
                if (X - _xDelta < gapMargin)
                    layoutParams.leftMargin = gapMargin;
                else
                    layoutParams.leftMargin = X - _xDelta;
                // This right-edge test uses the finger's X, not the new margin, and pins the
                // button `gapMargin` from the right screen edge.
                if ((X + viewWidth) + gapMargin > ScreenDeviceHelper
                        .width(mContext)) {
                    layoutParams.rightMargin = gapMargin;
                    layoutParams.leftMargin = ScreenDeviceHelper.width(mContext)
                            - viewWidth - gapMargin;
                } else
                    layoutParams.rightMargin = -viewWidth;

                // The top is kept below the action bar height plus the gap.
                if (Y - _yDelta < topBarHeight + gapMargin)
                    layoutParams.topMargin = topBarHeight + gapMargin;
                else
                    layoutParams.topMargin = Y - _yDelta;
                if ((Y + viewWidth) + gapMargin > ScreenDeviceHelper
                        .height(mContext)) {
                    // Needs `mContext` to be an Activity, because the cast fails for any other
                    // context; the bottom limit is the content area's height rather than the
                    // screen's.
                    Window window = ((Activity) mContext).getWindow();
                    View contentView = window.findViewById(android.R.id.content);
                    layoutParams.bottomMargin = gapMargin;
                    layoutParams.topMargin = contentView.getHeight()
                            - viewWidth - gapMargin;
                } else
                    layoutParams.bottomMargin = -viewWidth;

                // Saves the moved position in the shared params so other instances and
                // `updateView` pick it up.
                myApplication.cartLayoutParams = layoutParams;
                view.setLayoutParams(layoutParams);
                break;
            default:
                break;
        }
        ((ViewGroup) getParent()).invalidate();
        // Returning false leaves the event to the view's own handling, so a tap still reaches the
        // click listener, which checks `ignoreClick`.
        return false;

    }


}
