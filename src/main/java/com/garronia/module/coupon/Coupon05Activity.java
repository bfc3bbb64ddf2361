/*
 * Shows coupons in three tabs (all coupons, the user's own coupons and history), chosen by a
 * segmented radio group. One adapter serves every tab by reading the checked segment on each call.
 * Switching to a tab fetches its list only when that list is empty. The own and history tabs load
 * one page at a time, and onScroll asks for the next page through refresh. A single isLoading flag
 * allows only one request at a time across all tabs. A coupon can be received in two ways: a code
 * scanned through IntentIntegrator goes to receiveCoupon, or a detail screen returns one. Either
 * way the coupon is shown in a result overlay, and the own list is cleared so it reloads.
 */
package com.garronia.module.coupon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Coupon;
import com.garronia.model.ServerResponse;
import com.garronia.module.member.Member01Activity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CouponResultView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class Coupon05Activity extends AbstractActivity implements AbsListView.OnScrollListener{

	/**
	 * Result code a detail screen returns when a coupon was received; onActivityResult then reads
	 * the "coupon" extra from the returned intent and shows it in the result overlay.
	 */
	public static final int RESULT_COUPON_DID_RECEIVED = 1000;
	
	/**
	 * Request codes that let onActivityResult tell apart detail screens opened from the own tab
	 * and from the main tab; any other request code is handed to the barcode scan parser.
	 */
	private static final int REQUEST_MYCOUPON_DETAIL=2000;
	private static final int REQUEST_COUPON_DETAIL=3000;
	
	private View mViewMenu, mLayoutGet, mCouponResultContainer;
	private SegmentedGroup mSegmentedMenu;
	
	private TextView mLblCouponLoadingStatus;
	private ListView mListView;
	
	/**
	 * One list per tab, picked by the adapter from the checked segment. Each fetch replaces
	 * mCoupons whole, while the other two lists grow a page at a time.
	 */
	private List<Coupon> mCoupons=new ArrayList<Coupon>(), mMyCoupons=new ArrayList<Coupon>(), mHistoryCoupons=new ArrayList<Coupon>();
	/**
	 * Next page index to request for the own and history lists. Each advances only when a full
	 * page of MyApplication.PER_PAGE items came back, and is set back to 0 to reload from the
	 * start.
	 */
	private int pageMyCoupon=0, pageHistory=0;
	/**
	 * Set after each page fetch and true only when the last page was full, so onScroll knows
	 * whether another request may return more rows.
	 */
	private boolean hasMoreMyCoupon=false, hasMoreHistory=false;
	/**
	 * Read from the "default_mycoupon" extra; when true the screen opens on the own tab instead of
	 * the main tab.
	 */
	private boolean defaultMyCoupon=false;
	
	private CouponListAdapter mAdapter;
	
	/**
	 * Shared by all three fetch methods, so only one request runs at a time whatever the tab; each
	 * callback clears it on both success and error.
	 */
	private boolean isLoading=false;
	private CouponResultView mCouponResultView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_coupon);
        
        // Extras are read without a null check, so the starting intent must carry a bundle.
        layout_code=getIntent().getExtras().getString("layout_code");
		layout_name=getIntent().getExtras().getString("layout_name");
		defaultMyCoupon=getIntent().getExtras().getBoolean("default_mycoupon",false);
		
		// When the base class's forceStartSplashscreen is set, no views are bound here, and
		// onResume skips its work too.
		if(!forceStartSplashscreen) {
			setTitleApplication(layout_name);
			_outletObject();	
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Swaps between the get-coupon prompt and the tab menu by login state each time the screen
    	// returns, since login happens in the member screen that getCouponAction opens.
    	if(!forceStartSplashscreen) {
    		if(ApplicationInstance.user!=null) {
    			mLayoutGet.setVisibility(View.GONE);
    			if(mViewMenu!=null)
    				mViewMenu.setVisibility(View.VISIBLE);
    		}else{
    			mLayoutGet.setVisibility(View.VISIBLE);
    			if(mViewMenu!=null)
    				mViewMenu.setVisibility(View.GONE);
    		}	
    	}
    }
    
    @Override
    protected void _outletObject() {
    	super._outletObject();
		
    	mLayoutGet=findViewById(R.id.layoutGet);
		mViewMenu=findViewById(R.id.viewMenu);
    	
    	mLblCouponLoadingStatus=(TextView)findViewById(R.id.lblCouponLoadingStatus);
    	mSegmentedMenu=(SegmentedGroup)findViewById(R.id.segmentedMenu);
    	mSegmentedMenu.setTintColor(Color.parseColor("#820000"));
    	
    	Typeface tfBold=Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
    	mLblCouponLoadingStatus.setTypeface(tfBold);
    	((RadioButton)findViewById(R.id.menuCoupon)).setTypeface(tfBold);
    	((RadioButton)findViewById(R.id.menuMyCoupon)).setTypeface(tfBold);
    	((RadioButton)findViewById(R.id.menuHistory)).setTypeface(tfBold);
    	
    	// A tab switch fetches only when that tab's list is empty, so switching back shows the
    	// rows already loaded. notifyDataSetChanged then makes the adapter re-read counts for the
    	// newly checked tab. isLoading is cleared first so a request still pending for another tab
    	// does not block this one.
    	mSegmentedMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mLblCouponLoadingStatus.setText(R.string.coupon_list);
				switch (checkedId) {
				case R.id.menuCoupon:
					isLoading=false;
					if(mCoupons==null||mCoupons.size()<=0)
						_getCoupon();
					mLayoutGet.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
					break;
				case R.id.menuMyCoupon:
					isLoading=false;
					if(mMyCoupons==null||mMyCoupons.size()<=0) {
						// Page and list are reset so the fetch starts from the first page.
						pageMyCoupon=0;
						mMyCoupons=new ArrayList<Coupon>();
						_getMyCoupon();
					}
					mLayoutGet.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
					break;
				case R.id.menuHistory:
					isLoading=false;
					if(mHistoryCoupons==null||mHistoryCoupons.size()<=0) {
						pageHistory=0;
						mHistoryCoupons=new ArrayList<Coupon>();
						_getHistoryCoupon();
					}
					mLayoutGet.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		});
    	
    	mListView=(ListView)findViewById(R.id.listView);
    	mListView.setOnScrollListener(this);
    	
    	mNetworkFailedLayout=(LinearLayout)findViewById(R.id.networkFailedLayout);
    	
    	mCouponResultContainer=findViewById(R.id.couponResultContainer);
    	mCouponResultView=(CouponResultView)findViewById(R.id.couponResultView);
    	mCouponResultView.setOnCouponResultListener(new CouponResultView.OnCouponResultListener() {
			
			@Override
			public void OnViewMyCoupon() {
				mCouponResultContainer.setVisibility(View.GONE);
				mSegmentedMenu.check(R.id.menuMyCoupon);
			}

			@Override
			public void OnClose() {
				mCouponResultContainer.setVisibility(View.GONE);
			}
		});
    	mCouponResultContainer.setVisibility(View.GONE);
    	
    	mAdapter=new CouponListAdapter(this);
    	mListView.setAdapter(mAdapter);
    	// The checked tab decides how the detail screen opens: own coupons wait for an OK result,
    	// history opens without waiting for a result, and main coupons wait for
    	// RESULT_COUPON_DID_RECEIVED.
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Coupon coupon=mAdapter.getItem(position);
				
				Intent i = new Intent(Coupon05Activity.this, CouponDetailActivity.class);
		        i.putExtra("coupon", coupon);
		        if(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuMyCoupon) {
		        	i.putExtra("is_my_coupon", true);
		        	startActivityForResult(i, REQUEST_MYCOUPON_DETAIL);
		        }else if(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuHistory) {
		        	i.putExtra("is_history", true);
		        	startActivity(i);
		        }else {
		        	startActivityForResult(i, REQUEST_COUPON_DETAIL);
		        }
			}
		});
    	
    	if(ApplicationInstance.user==null){
    		mViewMenu.setVisibility(View.GONE);
    	}else{
    		mViewMenu.setVisibility(View.VISIBLE);
    	}
    	
    	// Checking a segment fires the listener above, which runs the first fetch. This step must
    	// come after mAdapter is created, because the listener calls it.
    	if(defaultMyCoupon)
    		mSegmentedMenu.check(R.id.menuMyCoupon);
    	else
    		mSegmentedMenu.check(R.id.menuCoupon);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// An OK result from an own coupon's detail clears both paged lists and jumps to History.
    	// Because the history list is now empty, the listener reloads it from page 0; the own list
    	// reloads the next time its tab is picked.
    	if(requestCode==REQUEST_MYCOUPON_DETAIL){
    		if(resultCode==RESULT_OK) {
    			pageMyCoupon=0;
    			pageHistory=0;
    			hasMoreHistory=false;
    			hasMoreMyCoupon=false;
    			mMyCoupons=new ArrayList<Coupon>();
    			mHistoryCoupons=new ArrayList<Coupon>();
    			mSegmentedMenu.check(R.id.menuHistory);
    		}
    	}else if(requestCode==REQUEST_COUPON_DETAIL){
    		if(resultCode==Coupon05Activity.RESULT_COUPON_DID_RECEIVED){
    			Coupon coupon=data.getParcelableExtra("coupon");
    			showCouponResult(coupon);
    		}
    	}else{
            // Request codes other than the two above are treated as a barcode scan started by
            // getCouponAction, and its contents are sent as a coupon code.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // a cancelled scan gives no contents
            if(result != null && result.getContents() != null){
                String contents = result.getContents();
                receiveCoupon(contents);
            }
    	}
    }
    
    /**
     * Fetches for the checked tab. For the paged tabs this loads the page at the current counter,
     * which is how onScroll loads more rows.
     */
    public void refresh(View v){
    	if(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuCoupon){
    		_getCoupon();
    	}else if(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuMyCoupon){
    		_getMyCoupon();
    	}else if(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuHistory){
    		_getHistoryCoupon();
    	}
    }

    /**
     * Fetches the whole main list in one request and replaces mCoupons. An error whose code
     * matches the shop-closed code shows the shop-closed view; any other error goes to the
     * network-failed state.
     */
    private void _getCoupon() {
		if(!isLoading){
			isLoading=true;
			mLblCouponLoadingStatus.setText(R.string.loading);
			Coupon.get(this, new Coupon.OnResponseListener() {
				
				public void onGetListener(List<Coupon> aCoupon, ServerResponse error) {
					if(error==null){
						mCoupons=aCoupon;
						if(mCoupons.size()>0)
							mLblCouponLoadingStatus.setText(R.string.coupon_list);	
						else
							mLblCouponLoadingStatus.setText(R.string.coupon_not_found);
						mAdapter.notifyDataSetChanged();
						
						normalState();
						
						isLoading=false;
					}else{
						isLoading=false;
						if(error.code.equals(myApplication.SHOP_CLOSE_CODE)){
							errorShopClose(error.detail);
						}else{
							serverFailedState(error.detail);
						}
					}
				}
			});
		}
	}
    
    private void _getMyCoupon() {
		if(!isLoading) {
			isLoading=true;
			// The loading text appears only while the list is empty, so loading more rows keeps
			// the list label.
			if(mMyCoupons==null||mMyCoupons.size()<=0)
				mLblCouponLoadingStatus.setText(R.string.loading);
			Coupon.my(this, 1, pageMyCoupon, new Coupon.OnMyCouponResponseListener() {
				
				public void onMyCouponGetListener(List<Coupon> aCoupon, ServerResponse error) {
					if(error==null){
						// Page 0 means a fresh load, so older rows are dropped before appending,
						// while later pages append. For example, with PER_PAGE of 10, a reply of
						// 10 rows moves pageMyCoupon from 0 to 1 and sets hasMoreMyCoupon, while a
						// reply of 7 rows leaves the page as it is and clears the flag.
						if(mMyCoupons==null||pageMyCoupon==0)
							mMyCoupons=new ArrayList<Coupon>();
						mMyCoupons.addAll(aCoupon);
						
						mAdapter.notifyDataSetChanged();
						if(mMyCoupons.size()>0)
							mLblCouponLoadingStatus.setText(R.string.coupon_list);	
						else
							mLblCouponLoadingStatus.setText(R.string.coupon_not_found);
						
						if(aCoupon.size() < MyApplication.PER_PAGE){
							hasMoreMyCoupon=false;
						}else{
							hasMoreMyCoupon=true;
							pageMyCoupon++;
						}
						isLoading=false;
						
						normalState();
					}else{
						isLoading=false;
						if(error.code.equals(myApplication.SHOP_CLOSE_CODE)){
							errorShopClose(error.detail);
						}else{
							serverFailedState(error.detail);
						}
					}
				}
			});
		}
	}
    
    private void _getHistoryCoupon() {
		if(!isLoading){
			isLoading=true;
			if(mHistoryCoupons==null||mHistoryCoupons.size()<=0)
				mLblCouponLoadingStatus.setText(R.string.loading);
			// Uses the same paging as _getMyCoupon, but passes 0 instead of 1 as the second
			// argument to Coupon.my and keeps its own page counter and flag.
			Coupon.my(this, 0, pageHistory, new Coupon.OnMyCouponResponseListener() {
				
				public void onMyCouponGetListener(List<Coupon> aCoupon, ServerResponse error) {
					if(error==null){
						if(mHistoryCoupons==null||pageHistory==0)
							mHistoryCoupons=new ArrayList<Coupon>();
						
						mHistoryCoupons.addAll(aCoupon);
						mAdapter.notifyDataSetChanged();
						if(mHistoryCoupons.size()>0)
							mLblCouponLoadingStatus.setText(R.string.coupon_list);	
						else
							mLblCouponLoadingStatus.setText(R.string.coupon_not_found);
						
						if(aCoupon.size() < MyApplication.PER_PAGE){
							hasMoreHistory=false;
						}else{
							hasMoreHistory=true;
							pageHistory++;
						}
						isLoading=false;
						
						normalState();
					}else{
						isLoading=false;
						if(error.code.equals(myApplication.SHOP_CLOSE_CODE)){
							errorShopClose(error.detail);
						}else{
							serverFailedState(error.detail);
						}
					}
				}
			});	
		}
	}


	/**
	 * Clears the own list so the newly received coupon shows when that tab is next opened. Then it
	 * shows the overlay, whose buttons either switch to the own tab or just hide it.
	 */
	private void showCouponResult(Coupon coupon){
		pageMyCoupon = 0;
        hasMoreMyCoupon=false;
        mMyCoupons = new ArrayList<Coupon>();
    	
    	mCouponResultContainer.setVisibility(View.VISIBLE);
    	mCouponResultView.setCoupon(coupon);
    }
    
    /**
     * Sends a scanned code to the server; a received coupon opens the result overlay, and an error
     * shows its detail in an alert.
     */
    private void receiveCoupon(String code){
		Coupon.receive(this, code, new Coupon.OnReceiveCouponResponseListener() {

			public void onReceiveListener(Coupon coupon, ServerResponse error) {
				if(error==null){
					showCouponResult(coupon);
				}else{
					simpleAlert("Error", error.detail);
				}
			}
		});
	}
    
    public void onDestroy() {
        super.onDestroy();
        
        if(mAdapter!=null)
        	mAdapter.clearCache();
    }
    
    /**
     * Does nothing while the result overlay is showing; without a logged-in user it opens the
     * member screen instead of the scanner.
     */
    public void getCouponAction(View v) {
		if(mCouponResultContainer.getVisibility()!=View.VISIBLE){
			if(ApplicationInstance.user==null){
				Intent i = new Intent(this, Member01Activity.class);
			    startActivity(i);
			}else{
				new IntentIntegrator(Coupon05Activity.this).initiateScan();
			}
		}
	}
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
    		int visibleItemCount, int totalItemCount) {
    	
    	// Only the own and history tabs are paged, so the main list never loads more on scroll.
    	if(mSegmentedMenu.getCheckedRadioButtonId()!=R.id.menuCoupon){
    		boolean hasMore=false;
    		if(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuMyCoupon){
    			hasMore=hasMoreMyCoupon;
    		}else if(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuHistory){
    			hasMore=hasMoreHistory;
    		}
    		
    		// For example, a first visible row of 5 with 6 rows visible gives 11; if the total is
    		// also 11, the last row is on screen and the next page is requested. The zero check
    		// stops this from firing on an empty list.
    		int lastInScreen = firstVisibleItem + visibleItemCount; 
    		if(lastInScreen != 0 && hasMore && lastInScreen == totalItemCount && !isLoading &&!networkFailed){ // get more
    			refresh(null);
    		}
    	}
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	
    }
    
    private class CouponListAdapter extends BaseAdapter {
    	
        private LayoutInflater mInflater;
        private Context mContext;
        private ImageLoader mImageLoader;
        private Typeface tfBold, tfNormal;
        
        /**
         * The image loader comes from the application singleton, and both typefaces are loaded
         * once here for all rows.
         */
        public CouponListAdapter(Context context) {
            mContext = context;
            mImageLoader=MyApplication.getInstance().getImageLoader();
            mInflater = LayoutInflater.from(mContext);
            
            tfBold=Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        	tfNormal=Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        /**
         * The count follows the checked segment, so one adapter serves all three lists; with no
         * known segment checked it is 0.
         */
        public int getCount() {
        	return mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuCoupon?mCoupons.size():(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuMyCoupon?mMyCoupons.size():(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuHistory?mHistoryCoupons.size(): 0));
        }

        public Coupon getItem(int position) {
            return mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuCoupon?mCoupons.get(position):(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuMyCoupon?mMyCoupons.get(position):(mSegmentedMenu.getCheckedRadioButtonId()==R.id.menuHistory?mHistoryCoupons.get(position): null));
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;
            // A new row is inflated once and its views are cached in a ViewHolder tag, which
            // recycled rows reuse. The image height is set to the declared layout width divided by
            // 1.5; for example, a width of 300 gives a height of 200.
            if (row == null) { 
            	row = mInflater.inflate(R.layout.cell_list_layout, parent, false);
            	holder = new ViewHolder();
            	holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
            	holder.lblName = (TextView) row.findViewById(R.id.lblName);
            	holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
            	holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
            	holder.progressBar.setVisibility(View.GONE);
            	holder.lblName.setTypeface(tfBold);
            	holder.lblDetail.setTypeface(tfNormal);
            	
            	android.view.ViewGroup.LayoutParams imageLayoutParam=(android.view.ViewGroup.LayoutParams)holder.imgItem.getLayoutParams();
            	imageLayoutParam.height=(int) (imageLayoutParam.width/1.5f);
            	holder.imgItem.setLayoutParams(imageLayoutParam);
            } else {
            	holder = (ViewHolder) row.getTag();
            }
            row.setTag(holder);
            
            final Coupon coupon = getItem(position);
            
            // A fit_image of 1 shows the whole picture; any other value crops the picture to fill
            // the view.
            if(coupon.fit_image==1)
            	holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
            	holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            holder.lblName.setText(coupon.name);
            holder.lblDetail.setText(StringHelper.stripHTML(coupon.detail));
            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblDetail.setTextColor(myApplication.contentDetailColor);
            
            if(coupon.image!=null){
            	holder.imgItem.setImageUrl(coupon.image.mediumURL, mImageLoader);
            }else{
            	holder.imgItem.setImageUrl(null, mImageLoader);
            	holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }
            
            return row;
        }
        
        private class ViewHolder{
        	public NetworkImageView imgItem;
        	public TextView lblName, lblDetail;
        	public ProgressBar progressBar;
        }

    	/**
    	 * Called from onDestroy; the body is empty.
    	 */
    	public void clearCache(){
    		
    	}
	}
}
