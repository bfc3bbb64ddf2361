/*
 * Runs at launch to make sure a shop's theme is present before opening the shop's main screen.
 * Without a stored shop id it sends the user to the login screen; otherwise it loads the cached
 * shop and theme, and ThemeTask fetches the shop record to decide whether the theme must be
 * refreshed. A refresh runs ThemeConfigTask, which fetches the theme spec, deletes stale icon
 * files and collects the images to fetch; DownloadTask then downloads them, rescales them to the
 * screen and saves the spec, tabs and more-menus to the local store. Successful paths end in
 * _finishConfig, which loads bitmaps and colors into the shared MyApplication and opens either a
 * notification target or the layout named by the theme alias. The tasks share the error flags,
 * contentFiles and the theme state held on MyApplication.
 */
package com.garronia.single_theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import co.th.nister.libraryproject.BitmapHelper;
import co.th.nister.libraryproject.DateHelper;
import co.th.nister.libraryproject.ScreenDeviceHelper;
import co.th.nister.libraryproject.StringHelper;
import co.th.nister.libraryproject.http.JsonHttpHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.menulayout.DashboardMenuLayoutActivity;
import com.garronia.menulayout.DashboardPortalMenuLayoutActivity;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.menulayout.LineRightMenuLayoutActivity;
import com.garronia.menulayout.MainTabActivity;
import com.garronia.menulayout.SmartListCenterMenuActivity;
import com.garronia.menulayout.SmartListMenuActivity;
import com.garronia.menulayout.SmartListRightMenuActivity;
import com.garronia.menulayout.SportListMenuActivity;
import com.garronia.menulayout.TextListMenuLayoutActivity;
import com.garronia.model.ServerResponse;
import com.garronia.model.Shop;
import com.garronia.model.ThemeManager;
import com.garronia.model.ThemeSpec;
import com.garronia.model.ThemeSpecTab;
import com.garronia.model.da.ShopDA;
import com.garronia.model.da.ThemeManagerDA;
import com.garronia.model.da.ThemeSpecDA;
import com.garronia.model.da.ThemeSpecMoreDA;
import com.garronia.model.da.ThemeSpecTabDA;
import com.garronia.model.da.UserDA;
import com.garronia.module.coupon.CouponDetailActivity;
import com.garronia.module.information_feed.InformationDetail01Activity;
import com.garronia.module.product_feed.Detail01Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * Application object holding the shop id, API settings, theme directory paths and the loaded
	 * shop and theme; the tasks read and replace its fields, so its state is what this screen
	 * leaves behind for the rest of the app.
	 */
	private MyApplication myApplication;
	private static final String TAG = SplashActivity.class.getName();
	/**
	 * In seconds; IntentLauncher sleeps SLEEP_TIME * 1000 ms, so 1 gives a one-second pause before
	 * _finishConfig.
	 */
	private static long SLEEP_TIME = 1; // Sleep for some time
	/**
	 * Spinner shown by showProgress while ThemeConfigTask runs; cancelling it finishes the
	 * activity.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Parsed body of the last reply with status 0; its code is compared with SHOP_CLOSE_CODE to
	 * choose the shop-closed dialog over the generic error paths.
	 */
	private ServerResponse serverResponse;

	/**
	 * True when the cached theme must be replaced; ThemeTask recomputes it from the fetched shop
	 * and IntentLauncher reads it.
	 */
	private boolean forceUpdate = false;
	/**
	 * Set from the force_open_app extra; when true, onCreate skips the shop request and goes
	 * through IntentLauncher.
	 */
	private boolean forceOpenApp = false;

	// 1 = product feed,
	// 2 = news feed,
	// 3 = coupon,
	// 4 = information feed
	private int notificationType = 0;
	/**
	 * Id of the item to open, passed on as ref_id; notifications are routed only when both it and
	 * notificationType are non-zero.
	 */
	private int notificationItemID = 0;

	/**
	 * Error flags written on the worker threads and read in onPostExecute; each task clears them
	 * in onPreExecute so a new run does not see an old failure. serverError covers status 0 and
	 * malformed JSON, networkFailed covers I/O errors.
	 */
	private boolean serverError = false;
	private boolean networkFailed = false;

	/**
	 * Each task reference is non-null only while that task runs; onPostExecute and onCancelled
	 * reset it, which lets the code avoid starting a second copy and lets onDestroy cancel
	 * whatever is left.
	 */
	private ThemeTask mThemeTask = null;
	private boolean loadedShopTask = false;

	private ThemeConfigTask mThemeConfigTask = null;
	/**
	 * Images to download, rebuilt by ThemeConfigTask on each successful reply and read by
	 * DownloadTask; an empty list means the stored files are current.
	 */
	private List<ContentFile> contentFiles;

	private DownloadTask mDownloadTask = null;

	/** Progress dialog type */
	public static final int progress_bar_type = 0;

	/** Progress Dialog */
	private ProgressDialog pDialog;

	/**
	 * Whether the top, tab and content images must be downloaded. ThemeConfigTask sets them from
	 * modify timestamps only when a theme is already cached, so otherwise they keep their previous
	 * value, true on the first run; missing local files also force them to true.
	 */
	boolean topUpdated = true;
	boolean tabUpdated = true;
	boolean contentUpdated = true;

	/**
	 * Screen density, for example 2.0 on an xhdpi screen; DownloadTask multiplies its sizes by it
	 * to get pixel sizes.
	 */
	private float density = 1;

	/**
	 * Shows or hides progressDialog only when its state differs from the request, so repeated
	 * calls do nothing extra; any exception from show or dismiss is printed and ignored.
	 */
	public void showProgress(boolean isShow) {
		if (progressDialog != null) {
			try {
				if (isShow) {
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				} else {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reads the notification and force-open extras, creates the local directories, then picks the
	 * start path: the login screen when no shop id is stored, IntentLauncher when force_open_app
	 * is set, and ThemeTask otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myApplication = (MyApplication) getApplicationContext();

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.loading);
		progressDialog.setMessage(getString(R.string.wait_a_sec));
		progressDialog.setCanceledOnTouchOutside(false);
		// Backing out of the spinner abandons the whole start-up and closes this screen.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				showProgress(false);
				finish();
			}
		});

		density = getResources().getDisplayMetrics().density;

		setContentView(R.layout.activity_splash_center);
		Bundle data = getIntent().getExtras();
		// The item id is read only when notification_type is present; getInt returns 0 for a
		// missing item id, which later disables routing.
		if (data != null && data.containsKey("notification_type")) {
			notificationType = data.getInt("notification_type");
			notificationItemID = data.getInt("notification_item_id");
		}

		if (data != null) {
			forceOpenApp = data.getBoolean("force_open_app", false);
		}

		// mkdir creates only the last path segment and its result is ignored; a failure shows up
		// later as missing theme files.
		File rootDir = new File(myApplication.sdRootDir);
		if (!rootDir.exists()) {
			rootDir.mkdir();
		}

		File themeDir = new File(myApplication.themeDir);
		if (!themeDir.exists()) {
			themeDir.mkdir();
		}

		// Call read all config from local storage..
		if (myApplication.SHOP_ID == 0) {
			// No shop is configured, so the user must log in first; finishing here keeps this
			// splash off the back stack.
			Intent i = new Intent(this, LoginManagerUserPasswordActivity.class);
			finish();
			startActivity(i);
		} else {
			// Check login as user (Staff)..
			ApplicationInstance.user = UserDA.checkLogin(this,
					myApplication.SHOP_ID);

			// Loads the cached theme and shop for this shop id; either may be null on a first run,
			// which the branches below check.
			myApplication.themeManager = ThemeManagerDA.initialWithShop(this,
					myApplication.SHOP_ID);
			myApplication.shop = ShopDA.initWithShop(this,
					myApplication.SHOP_ID);

			if (forceOpenApp) {
				Log.i("TAG", "FORCE OPEN APP");
				IntentLauncher launcher = new IntentLauncher();
				launcher.start();
			} else {
				if (myApplication.themeManager == null
						|| myApplication.themeManager.spec == null) {

					// No cached spec means there is nothing to show offline, so the theme must be
					// fetched.
					forceUpdate = true;
					Log.i(TAG, "FORCE UPDATE THEME NULL");
					mThemeTask = new ThemeTask();
					mThemeTask.execute((Void[]) null);

				} else { // Update from remote host if no network connection
							// then
							// use local theme..

					boolean allFileThemeExists = ThemeManager
							.allThemeFilesExists(this, myApplication.themeManager);
					// A cached spec whose files were deleted cannot be drawn, so it is treated
					// like a missing theme.
					if (!allFileThemeExists) {
						Log.i(TAG, "FORCE UPDATE SOME FILE WAS DELETED");

						forceUpdate = true;
						mThemeTask = new ThemeTask();
						mThemeTask.execute((Void[]) null);

					} else {
						// The cached theme is complete; ThemeTask still asks the server whether it
						// changed, and on a network error _finishConfig uses the cached copy.
						Log.i(TAG, "OPEN APPLICATION");
						mThemeTask = new ThemeTask();
						mThemeTask.execute((Void[]) null);
					}
				}
			}
		}
	}

	/**
	 * Cancels any running task; a cancelled AsyncTask runs onCancelled instead of onPostExecute,
	 * so no dialog or activity launch follows from it.
	 */
	@Override
	public void onDestroy() {
		if (mThemeTask != null) {
			mThemeTask.cancel(true);
			mThemeTask = null;
		}

		if (mThemeConfigTask != null) {
			mThemeConfigTask.cancel(true);
			mThemeConfigTask = null;
		}

		if (mDownloadTask != null) {
			mDownloadTask.cancel(true);
			mDownloadTask = null;
		}

		super.onDestroy();
	}

	/**
	 * Fetches the shop record and decides whether the cached theme is stale. onPostExecute then
	 * either starts ThemeConfigTask, saves the new shop and finishes, or handles an error.
	 */
	private class ThemeTask extends AsyncTask<Void, Void, Shop> {
		@Override
		protected void onPreExecute() {
			networkFailed = false;
			serverError = false;
			super.onPreExecute();
		}

		@Override
		protected Shop doInBackground(Void... params) {
			// The request URL has the form API_HOSTNAME/shop/API_KEY/API_TOKEN.
			String url = String.format("%s/shop/%s/%s",
					myApplication.API_HOSTNAME, myApplication.API_KEY,
					myApplication.API_TOKEN);
			try {

				String responseString = JsonHttpHelper.getMethod(url);

				JSONObject responseObject = new JSONObject(responseString);
				// A status of 0 is the server's error reply; its fields go into serverResponse so
				// onPostExecute can detect a closed shop. getInt throws JSONException when status
				// is missing, which also counts as a server error.
				int status = responseObject.getInt("status");
				if (status == 0) {
					serverError = true;
					serverResponse = new ServerResponse(responseObject);
				} else {
					JSONObject data = responseObject.getJSONObject("data");
					Shop objShop = Shop.convertToObject(data);

					Log.i("TAG", "IS RADIO LOCKSCREEN (ASYNC): "
							+ objShop.is_radio_lockscreen_supported);

					if (objShop != null) {
						// enable_html_detail of 1 turns on HTML text for the whole app; any other
						// value turns it off.
						if (objShop.enable_html_detail == 1) {
							myApplication.HTML_TEXT_SUPPORTED = true;
						} else {
							myApplication.HTML_TEXT_SUPPORTED = false;
						}
					}

					// No cached shop means no stored theme timestamp to compare, so the theme is
					// always refreshed.
					if (myApplication.shop == null) {
						forceUpdate = true;

						return objShop;
					}

					// The theme counts as current only when DateHelper.isEqual reports the stored
					// and fetched theme_modify values equal under pattern yyyy-MM-dd HH:mm:ss and
					// theme_doing is 0. For example, equal timestamps with theme_doing 1 still
					// make forceUpdate true.
					forceUpdate = !(DateHelper.isEqual(
							myApplication.shop.theme_modify,
							objShop.theme_modify, "yyyy-MM-dd HH:mm:ss") && objShop.theme_doing == 0);

					if (!forceUpdate) {
						// Even an unchanged theme is refreshed if any of its local files has gone.
						boolean allFileThemeExists = ThemeManager
								.allThemeFilesExists(SplashActivity.this, myApplication.themeManager);
						if (!allFileThemeExists) {
							forceUpdate = true;
						}
					}

					return objShop;
				}
			} catch (IOException e) {
				// An I/O error, such as no connection, lets onPostExecute fall back to the cached
				// theme through _finishConfig.
				networkFailed = true;
				e.printStackTrace();
			} catch (JSONException e) {
				serverError = true;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			mThemeTask = null;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Shop objShop) {
			mThemeTask = null;

			// On either error the app continues with the stored theme, except when the server
			// reports the shop closed: then a dialog shows the server's detail, and its OK button
			// goes to the home screen. _finishConfig itself asks to retry when no theme is stored.
			if (serverError || networkFailed) {
				if (serverError && serverResponse != null
						&& serverResponse.code.equals(myApplication.SHOP_CLOSE_CODE)) {
					new AlertDialog.Builder(SplashActivity.this)
							.setTitle(R.string.warning)
							.setMessage(serverResponse.detail)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											Intent homeIntent = new Intent(
													Intent.ACTION_MAIN);
											homeIntent
													.addCategory(Intent.CATEGORY_HOME);
											homeIntent
													.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(homeIntent);
										}
									}).show();
				} else {
					_finishConfig();
				}
			} else {
				loadedShopTask = true;
				// A refresh is needed: the fetched shop replaces the in-memory one now, but it is
				// written to the store only after the theme config succeeds.
				if (forceUpdate
						|| myApplication.themeManager == null) {
					myApplication.shop = objShop;

					_getThemeConfig();
				} else {
					// objShop is null when Shop.convertToObject gave null; the cached shop then
					// stays as it is.
					if (objShop != null) {
						myApplication.shop = objShop;
						ShopDA.updateShop(SplashActivity.this, objShop);
					}
					_finishConfig();
				}
			}

			super.onPostExecute(objShop);
		}

	}

	/**
	 * Starts ThemeConfigTask unless one is already running; also used by the retry button and by
	 * IntentLauncher.
	 */
	private void _getThemeConfig() {
		if (mThemeConfigTask == null) {
			mThemeConfigTask = new ThemeConfigTask();
			mThemeConfigTask.execute((Void[]) null);
		}
	}

	/**
	 * Fetches the full theme spec, works out which images are stale or missing, deletes old icon
	 * files and store rows that no longer apply, and builds contentFiles. The new spec, tabs and
	 * more-menus replace themeManager in memory at the end; they are persisted only in
	 * onPostExecute or after DownloadTask completes.
	 */
	private class ThemeConfigTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			networkFailed = false;
			serverError = false;
			showProgress(true);

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Same host, key and token as the shop request, on the getTheme endpoint.
			String url = String.format("%s/getTheme/%s/%s",
					myApplication.API_HOSTNAME, myApplication.API_KEY,
					myApplication.API_TOKEN);
			try {
				String responseString = JsonHttpHelper.getMethod(url);

				JSONObject responseObject = new JSONObject(responseString);
				int status = responseObject.getInt("status");
				if (status == 0) {
					serverError = true;
					serverResponse = new ServerResponse(responseObject);
				} else {
					// The list is rebuilt only for a reply with non-zero status; on an earlier
					// error it keeps its previous content, null on the first run.
					contentFiles = new ArrayList<ContentFile>();

					JSONObject data = responseObject.getJSONObject("data");
					JSONObject spec = data.getJSONObject("spec");

					int navigation_type = spec.getInt("type");

					ThemeSpec themeSpec = ThemeSpec.convertToObject(
							SplashActivity.this, spec);
					// Timestamps can only be compared against a cached spec; each section counts
					// as changed when its modify value differs from the stored one, while an empty
					// top_bg or a null tab or content object marks that section as unchanged.
					if (myApplication.themeManager != null
							&& myApplication.themeManager.spec != null) {
						if (themeSpec.top_bg != null
								&& !themeSpec.top_bg.equals("")) {
							topUpdated = !DateHelper.isEqual(
									themeSpec.top_modify,
									myApplication.themeManager.spec.top_modify,
									"yyyy-MM-dd HH:mm:ss");
						} else {
							topUpdated = false;
						}

						if (spec.isNull("tab")) {
							tabUpdated = false;
						} else {
							tabUpdated = !DateHelper.isEqual(
									themeSpec.tab_modify,
									myApplication.themeManager.spec.tab_modify,
									"yyyy-MM-dd HH:mm:ss");
						}

						if (spec.isNull("content")) {
							contentUpdated = false;
						} else {
							contentUpdated = !DateHelper.isEqual(
									themeSpec.content_modify,
									myApplication.themeManager.spec.content_modify,
									"yyyy-MM-dd HH:mm:ss");
						}
					}

					// A missing local file forces a download even when the timestamp matched.
					if (!new File(myApplication.themeDir + File.separator
							+ themeSpec.top_bg).exists()) {
						topUpdated = true;
					}

					if (topUpdated && !themeSpec.top_bg.equals("")) {
						// Each URL gets ? plus a random 10-character string, so no two requests
						// for the same image share a URL; the file is still saved under the plain
						// name.
						contentFiles.add(new ContentFile(themeSpec.top_bg,
								themeSpec.top_bg_path + "?"
										+ StringHelper.randomString(10)));
					}

					// Both tab images are fetched together if either one is missing.
					if (!new File(myApplication.themeDir + File.separator
							+ themeSpec.tab_bg).exists()
							|| !new File(myApplication.themeDir
									+ File.separator + themeSpec.tab_bg_active)
									.exists()) {
						tabUpdated = true;
					}

					if (tabUpdated) {
						contentFiles.add(new ContentFile(themeSpec.tab_bg,
								themeSpec.tab_bg_path + "?"
										+ StringHelper.randomString(10)));
						contentFiles.add(new ContentFile(
								themeSpec.tab_bg_active,
								themeSpec.tab_bg_active_path + "?"
										+ StringHelper.randomString(10)));
					}

					if (!new File(myApplication.themeDir + File.separator
							+ themeSpec.content_bg).exists()) {
						contentUpdated = true;
					}

					// The content menu image is checked for existence only when is_tab is 0, while
					// it is queued below only when navigation_type is greater than 1.
					if (themeSpec.is_tab == 0) {
						if (!new File(myApplication.themeDir + File.separator
								+ themeSpec.content_menu_image).exists()) {
							contentUpdated = true;
						}
					}

					if (contentUpdated) {
						if (!themeSpec.content_bg.equals("")) {
							contentFiles.add(new ContentFile(
									themeSpec.content_bg,
									themeSpec.content_bg_path
											+ "?"
											+ StringHelper.randomString(10)));
						}

						if (navigation_type > 1) {
							contentFiles.add(new ContentFile(
									themeSpec.content_menu_image,
									themeSpec.content_menu_image_path
											+ "?"
											+ StringHelper.randomString(10)));
						}
					}

					// getJSONArray throws JSONException when spec_tab is absent, which ends the
					// run as a server error with the previous theme left in place.
					JSONArray spec_tab = data.getJSONArray("spec_tab");
					List<ThemeSpecTab> themeSpecTabs = ThemeSpecTab
							.convertToArray(SplashActivity.this, spec_tab,
									myApplication.SHOP_ID, themeSpec.type, true);

					List<ThemeSpecTab> oldThemeSpecTabs = ThemeSpecTabDA
							.initByShop(SplashActivity.this,
									myApplication.SHOP_ID);
					int numOfTab = themeSpecTabs.size();

					// Tab icons are compared and downloaded only when is_icon is 1; otherwise
					// stored tab icons and rows are left untouched.
					if (themeSpec.is_icon == 1) {
						for (int i = 0; i < numOfTab; i++) {
							ThemeSpecTab tab = themeSpecTabs.get(i);

							boolean forceTabUpdate = false;
							boolean forceTabActiveUpdate = false;
							// Each new tab is matched to the stored tab with the same seq. No
							// match or no cached tabs means both icons are fetched; a changed
							// modify time deletes the old files first, and an unchanged one
							// refetches only the files that are missing.
							if (myApplication.themeManager != null
									&& myApplication.themeManager.tabMenus != null) {
								ThemeSpecTab oldTab = ThemeSpecTabDA
										.getByShopAtSeq(SplashActivity.this,
												myApplication.SHOP_ID, tab.seq);
								if (oldTab == null) {
									forceTabUpdate = true;
									forceTabActiveUpdate = true;
								} else {
									if (!DateHelper.isEqual(tab.modify,
											oldTab.modify,
											"yyyy-MM-dd HH:mm:ss")) {

										if (!oldTab.icon_image.equals("")) {
											File iconImageFile = new File(
													myApplication.themeDir
															+ File.separator
															+ oldTab.icon_image);
											// isInThemeDir stops a stored name that resolves
											// outside themeDir from causing a delete there.
											if (isInThemeDir(iconImageFile)) {
												iconImageFile.delete();
											}
										}

										if (!oldTab.active_icon_image
												.equals("")) {
											File iconImageActiveFile = new File(
													myApplication.themeDir
															+ File.separator
															+ oldTab.active_icon_image);
											if (isInThemeDir(iconImageActiveFile)) {
												iconImageActiveFile.delete();
											}
										}

										forceTabUpdate = true;
										forceTabActiveUpdate = true;
									} else {
										if (!new File(myApplication.themeDir
												+ File.separator
												+ oldTab.icon_image).exists()) {
											forceTabUpdate = true;
										}

										if (!new File(myApplication.themeDir
												+ File.separator
												+ oldTab.active_icon_image)
												.exists()) {
											forceTabActiveUpdate = true;
										}
									}
								}
							} else {
								forceTabUpdate = true;
								forceTabActiveUpdate = true;
							}

							if (forceTabUpdate && !tab.icon_image.equals("")) {
								contentFiles.add(new ContentFile(
										tab.icon_image,
										tab.icon_image_path + "?"
												+ StringHelper.randomString(10)));
							}

							if (forceTabActiveUpdate
									&& !tab.active_icon_image.equals("")) {
								contentFiles.add(new ContentFile(
										tab.active_icon_image,
										tab.active_icon_image_path
												+ "?"
												+ StringHelper.randomString(10)));
							}
						}

						// Clear Tab..
						if (oldThemeSpecTabs != null) {
							// Stored tabs at positions from the new tab count upward are treated
							// as removed, and their icons and rows are deleted. With 5 stored and
							// 3 new tabs, positions 3 and 4 go. This relies on both lists being in
							// the same order.
							int maxOldTab = oldThemeSpecTabs.size();
							for (int i = numOfTab; i < maxOldTab; i++) {
								if (!oldThemeSpecTabs.get(i).icon_image
										.equals("")) {
									File iconImageFile = new File(
											myApplication.themeDir
													+ File.separator
													+ oldThemeSpecTabs.get(i).icon_image);
									if (iconImageFile.exists()
											&& isInThemeDir(iconImageFile)) {
										iconImageFile.delete();
									}
								}

								if (!oldThemeSpecTabs.get(i).active_icon_image
										.equals("")) {
									File iconImageActiveFile = new File(
											myApplication.themeDir
													+ File.separator
													+ oldThemeSpecTabs.get(i).active_icon_image);
									if (iconImageActiveFile.exists()
											&& isInThemeDir(iconImageActiveFile)) {
										iconImageActiveFile.delete();
									}
								}

								// Delete Tab With Shop and At Sequence
								ThemeSpecTabDA.deleteTabByShopAtSeq(
										SplashActivity.this,
										myApplication.SHOP_ID,
										oldThemeSpecTabs.get(i).seq);
							}
						}
					}

					JSONArray spec_more = data.getJSONArray("spec_more");
					List<ThemeSpecTab> themeSpecMore = ThemeSpecTab
							.convertToArray(SplashActivity.this, spec_more,
									myApplication.SHOP_ID, themeSpec.type, false);

					List<ThemeSpecTab> oldThemeSpecMore = ThemeSpecMoreDA
							.initByShop(SplashActivity.this,
									myApplication.SHOP_ID);

					// Same matching as for tabs, but for the more-menu entries and without an
					// is_icon condition; the bound is the JSON length, so convertToArray must
					// return one entry per element of spec_more.
					for (int i = 0, max = spec_more.length(); i < max; i++) {
						ThemeSpecTab more = themeSpecMore.get(i);

						boolean forceMoreUpdate = false;
						boolean forceMoreActiveUpdate = false;
						if (myApplication.themeManager != null
								&& myApplication.themeManager.moreMenus != null) {
							ThemeSpecTab oldMore = ThemeSpecMoreDA
									.getByShopAtSeq(SplashActivity.this,
											myApplication.SHOP_ID, more.seq);

							if (oldMore == null) {
								forceMoreUpdate = true;
								forceMoreActiveUpdate = true;
							} else {
								if (!DateHelper.isEqual(more.modify,
										oldMore.modify, "yyyy-MM-dd HH:mm:ss")) {

									if (!oldMore.icon_image.equals("")) {
										File iconImageFile = new File(
												myApplication.themeDir
														+ File.separator
														+ oldMore.icon_image);
										if (iconImageFile.exists()
												&& isInThemeDir(iconImageFile)) {
											iconImageFile.delete();
										}
									}

									if (!oldMore.active_icon_image.equals("")) {
										File iconImageActiveFile = new File(
												myApplication.themeDir
														+ File.separator
														+ oldMore.active_icon_image);
										if (iconImageActiveFile.exists()
												&& isInThemeDir(iconImageActiveFile)) {
											iconImageActiveFile.delete();
										}
									}

									forceMoreUpdate = true;
									forceMoreActiveUpdate = true;
								} else {
									if (!new File(myApplication.themeDir
											+ File.separator
											+ oldMore.icon_image).exists()) {
										forceMoreUpdate = true;
									}

									if (!new File(myApplication.themeDir
											+ File.separator
											+ oldMore.active_icon_image)
											.exists()) {
										forceMoreActiveUpdate = true;
									}
								}
							}
						} else {
							forceMoreUpdate = true;
							forceMoreActiveUpdate = true;
						}

						if (forceMoreUpdate && !more.icon_image.equals("")) {
							contentFiles.add(new ContentFile(more.icon_image,
									more.icon_image_path + "?"
											+ StringHelper.randomString(10)));
						}

						if (forceMoreActiveUpdate
								&& !more.active_icon_image.equals("")) {
							contentFiles
									.add(new ContentFile(more.active_icon_image,
											more.active_icon_image_path
													+ "?"
													+ StringHelper
															.randomString(10)));
						}
					}

					// Clear More
					if (oldThemeSpecMore != null) {
						// Drops stored more entries past the new count, the same way the tab
						// clean-up does.
						for (int i = spec_more.length(), max = oldThemeSpecMore
								.size(); i < max; i++) {
							if (!oldThemeSpecMore.get(i).icon_image.equals("")) {
								File iconImageFile = new File(
										myApplication.themeDir + File.separator
												+ oldThemeSpecMore.get(i).icon_image);
								if (iconImageFile.exists()
										&& isInThemeDir(iconImageFile)) {
									iconImageFile.delete();
								}
							}

							if (!oldThemeSpecMore.get(i).active_icon_image
									.equals("")) {
								File iconImageActiveFile = new File(
										myApplication.themeDir
												+ File.separator
												+ oldThemeSpecMore.get(i).active_icon_image);
								if (iconImageActiveFile.exists()
										&& isInThemeDir(iconImageActiveFile)) {
									iconImageActiveFile.delete();
								}
							}

							// Delete More With Shop and At Sequence
							ThemeSpecMoreDA.deleteByShopAtSeq(
									SplashActivity.this, myApplication.SHOP_ID,
									oldThemeSpecMore.get(i).seq);
						}
					}

					// Replaces the in-memory theme only after every JSON read above succeeded, so
					// a parse failure leaves the previous theme available for the fallback in
					// onPostExecute.
					myApplication.themeManager = new ThemeManager();
					myApplication.themeManager.spec = themeSpec;
					myApplication.themeManager.tabMenus = themeSpecTabs;
					myApplication.themeManager.moreMenus = themeSpecMore;
				}
			} catch (IOException e) {
				networkFailed = true;
				e.printStackTrace();
			} catch (JSONException e) {
				serverError = true;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {

			mThemeConfigTask = null;
			showProgress(false);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			// With nothing to download, an error leads to the shop-closed dialog, the cached theme
			// or a retry dialog, while success saves the shop and the new theme to the store and
			// finishes. With files queued, DownloadTask is started unless one is already running.
			mThemeConfigTask = null;
			showProgress(false);

			if (contentFiles == null || contentFiles.size() <= 0) {
				if (networkFailed || serverError) {
					if (serverError && serverResponse != null
							&& serverResponse.code
									.equals(myApplication.SHOP_CLOSE_CODE)) {
						new AlertDialog.Builder(SplashActivity.this)
								.setTitle(R.string.warning)
								.setMessage(serverResponse.detail)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												Intent homeIntent = new Intent(
														Intent.ACTION_MAIN);
												homeIntent
														.addCategory(Intent.CATEGORY_HOME);
												homeIntent
														.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(homeIntent);
											}
										}).show();

						return;
					}

					// Falling back needs both a spec and a tab list; without them only retry or
					// cancel is offered, and cancel just closes the dialog and leaves this screen
					// open.
					if (myApplication.themeManager != null
							&& myApplication.themeManager.spec != null
							&& myApplication.themeManager.tabMenus != null) {
						_finishConfig();
					} else {
						new AlertDialog.Builder(SplashActivity.this)
								.setTitle(R.string.network_unavailable)
								.setMessage(
										getString(R.string.network_unavailable_desc))
								.setPositiveButton(R.string.retry,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												_getThemeConfig();
											}
										})
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					}
				} else {
					// No images changed, so the new spec and menus are persisted here instead of
					// after a download.
					ShopDA.updateShop(SplashActivity.this,
							myApplication.shop);
					if (myApplication.themeManager != null) {
						if (myApplication.themeManager.spec != null) {
							ThemeSpecDA.updateThemeSpecByShop(SplashActivity.this,
									myApplication.SHOP_ID,
									myApplication.themeManager.spec);
						}

						if (myApplication.themeManager.tabMenus != null) {
							ThemeSpecTabDA.updateByShop(SplashActivity.this,
									myApplication.SHOP_ID, myApplication.themeManager.tabMenus);
						}

						if (myApplication.themeManager.moreMenus != null) {
							ThemeSpecMoreDA.updateByShop(SplashActivity.this,
									myApplication.SHOP_ID, myApplication.themeManager.moreMenus);
						}
					}

					_finishConfig();
				}
			} else {
				if (mDownloadTask != null) {
					return;
				}

				mDownloadTask = new DownloadTask();
				mDownloadTask.execute((Void[]) null);
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Builds the download spinner when DownloadTask calls showDialog(progress_bar_type);
	 * cancelling it closes this screen. Activity keeps the dialog per id, so later showDialog
	 * calls reuse it, and any other id gives no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.loading));
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showProgress(false);
					finish();
				}
			});
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	/**
	 * Background Async Task to download file
	 * */
	class DownloadTask extends AsyncTask<Void, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			// Clears only networkFailed, the one flag this task's onPostExecute reads.
			super.onPreExecute();
			networkFailed = false;
			showDialog(progress_bar_type);
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(Void... f_url) {
			// Copies each queued URL to themeDir/name in order. A FileNotFoundException, which
			// HttpURLConnection raises for a missing resource, skips that file; any other
			// IOException marks networkFailed and stops, leaving the remaining files undownloaded.
			int count;
			try {
				String[] files = new String[contentFiles.size()];
				for (int i = 0, max = contentFiles.size(); i < max; i++) {
					files[i] = contentFiles.get(i).url;
				}

				int total = 0;
				for (int i = 0, max = files.length; i < max; i++) {
					if (files[i] == null || files[i].equals(""))
						continue;

					Log.i("TAG", "FILE: " + files[i]);

					// Only entries containing http are fetched, and the target must resolve inside
					// themeDir or the entry is skipped.
					if (files[i].contains("http")) {
						File targetFile = new File(myApplication.themeDir
								+ File.separator + contentFiles.get(i).name);
						if (!isInThemeDir(targetFile)) {
							continue;
						}
						URL url = new URL(files[i]);
						try {
							url.openConnection().setConnectTimeout(120000); // 2 minutes
							InputStream input = new BufferedInputStream(
									url.openStream());
							OutputStream output = new FileOutputStream(
									targetFile);

							Log.i("TAG",
									"URL: " + files[i] + " SAVE TO: "
											+ myApplication.themeDir
											+ File.separator
											+ contentFiles.get(i).name);
							// Streams in 1024-byte chunks until read returns -1, overwriting any
							// existing file of that name.
							byte data[] = new byte[1024];
							long total_ = total;
							while ((count = input.read(data)) != -1) {
								total_ += count;
								output.write(data, 0, count);
							}

							total += total_;

							output.flush();
							output.close();
							input.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							networkFailed = true;
							return null;
						}
					}
				}
			} catch (Exception e) {
				networkFailed = true;
				e.printStackTrace();
				Log.i("SplashScreenActivity", "Exception Error: "
						+ e.getMessage());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the file was downloaded
			mDownloadTask = null;
			// Runs on the UI thread after the downloads. On failure it offers a retry that reruns
			// DownloadTask with the same contentFiles, or closes the screen.
			dismissDialog(progress_bar_type);

			// Process after download..
			if (networkFailed) {

				Log.i("TAG", "NETWORK UNAVAILABLE");
				new AlertDialog.Builder(SplashActivity.this)
						.setTitle(R.string.network_unavailable)
						.setMessage(getString(R.string.retry_ask))
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (mDownloadTask == null) {
											mDownloadTask = new DownloadTask();
											mDownloadTask
													.execute((Void[]) null);
										}
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										SplashActivity.this.finish();
									}
								}).show();

				return;
			}

			// Rescales the stored images to the screen before saving the theme; ScreenDeviceHelper
			// sizes are multiplied by density. With screenWidth 360 and density 2, topHeight is
			// 360 / 8 = 45 and the top image becomes 720 by 90 pixels.
			int screenWidth = ScreenDeviceHelper.width(SplashActivity.this);

			int topHeight = screenWidth / 8;
			int tabHeight = 50;

			// Tab bar height steps with screen width: below 480 gives 50, below 600 gives 55,
			// otherwise 65, before density is applied.
			if (screenWidth < 480) {
				tabHeight = 50;
			} else if (screenWidth < 600) {
				tabHeight = 55;
			} else {
				tabHeight = 65;
			}

			// themeManager here is the one set at the end of the config fetch that filled
			// contentFiles. Every stored image is rescaled and overwritten, including ones not
			// downloaded this run.
			if (!myApplication.themeManager.spec.top_bg.equals("")) {

				Bitmap top_bg = BitmapHelper.getBitmapFromFile(myApplication.themeDir
						+ File.separator + myApplication.themeManager.spec.top_bg);
				if (top_bg != null) {
					Bitmap topBGBitmap = Bitmap.createScaledBitmap(top_bg,
							Math.round(screenWidth * density),
							Math.round(topHeight * density), true);
					saveFile(topBGBitmap, myApplication.themeManager.spec.top_bg);
				}
			}

			if (!myApplication.themeManager.spec.tab_bg.equals("")) {
				Bitmap tab_bg = BitmapHelper
						.getBitmapFromFile(myApplication.themeDir + File.separator
								+ myApplication.themeManager.spec.tab_bg);
				if (tab_bg != null) {
					Bitmap tabBGBitmap = Bitmap.createScaledBitmap(tab_bg,
							Math.round(screenWidth * density),
							Math.round(tabHeight * density), true);
					saveFile(tabBGBitmap, myApplication.themeManager.spec.tab_bg);
				}
			}

			if (!myApplication.themeManager.spec.tab_bg_active.equals("")) {
				Bitmap tab_active_bg = BitmapHelper
						.getBitmapFromFile(myApplication.themeDir + File.separator
								+ myApplication.themeManager.spec.tab_bg_active);

				// The active tab image covers one tab, so its width is screenWidth divided by the
				// tab count with integer division, 360 / 4 = 90, then times density; the size
				// check keeps that division from dividing by zero.
				if (tab_active_bg != null
						&& myApplication.themeManager.tabMenus.size() > 0) {

					Bitmap tabBGActiveBitmap = Bitmap.createScaledBitmap(
							tab_active_bg,
							Math.round((screenWidth / myApplication.themeManager.tabMenus
									.size()) * density),
							Math.round(tabHeight * density), true);
					saveFile(tabBGActiveBitmap,
							myApplication.themeManager.spec.tab_bg_active);
				}
			}
			if (!myApplication.themeManager.spec.content_menu_image.equals("")) {
				Bitmap content_menu_image = BitmapHelper.getBitmapFromFile(
						myApplication.themeDir + File.separator
								+ myApplication.themeManager.spec.content_menu_image);

				if (content_menu_image != null) {
					int screenHeight = ScreenDeviceHelper
							.height(SplashActivity.this);
					int imageWidth = content_menu_image.getWidth();
					int imageHeight = content_menu_image.getHeight();

					// The menu image is shrunk to screen width only if its scaled height still
					// reaches the screen height; otherwise it keeps its size. On a 720 by 1280
					// screen, a 1440 by 3000 image gets scale 0.5 and becomes 720 by 1500, while a
					// 1440 by 800 image would be 400 high and so stays 1440 by 800.
					float scale = 1.0f;
					if (imageWidth > screenWidth) {
						scale = (float) screenWidth / (float) imageWidth;
						if ((float) imageHeight * scale < screenHeight) {
							scale = 1;
						}
					}

					Log.i("TAG", "IMAGE WIDTH: " + imageWidth + ", HEIGHT: "
							+ imageHeight + ", SCALE: " + scale
							+ ", WIDTH SCALE: " + (int) ((float) imageWidth * scale)
							+ ", SCREEN WIDTH:" + screenWidth);

					Bitmap contentMenuImageBitmap = Bitmap.createScaledBitmap(
							content_menu_image,
							(int) ((float) imageWidth * scale),
							(int) ((float) imageHeight * scale), true);

					saveFile(contentMenuImageBitmap,
							myApplication.themeManager.spec.content_menu_image);
				}
			}

			// insert or update to application db..
			ShopDA.updateShop(SplashActivity.this,
					myApplication.shop);
			// The saves come after the images are written, so the store records a theme only once
			// its files are in place.
			ThemeSpecDA.updateThemeSpecByShop(SplashActivity.this,
					myApplication.SHOP_ID, myApplication.themeManager.spec);
			ThemeSpecTabDA.updateByShop(SplashActivity.this,
					myApplication.SHOP_ID, myApplication.themeManager.tabMenus);
			ThemeSpecMoreDA.updateByShop(SplashActivity.this,
					myApplication.SHOP_ID, myApplication.themeManager.moreMenus);

			_finishConfig();
		}
	}

	/**
	 * Opens the detail screen for notificationType 1 to 4 with ref_id set to notificationItemID;
	 * any other type starts nothing and leaves this screen open.
	 */
	private void openNotification() {
		Intent intent = null;
		if (notificationType == 1) {
			intent = new Intent(SplashActivity.this, Detail01Activity.class);
		} else if (notificationType == 2) {
			intent = new Intent(SplashActivity.this,
					com.garronia.module.news_feed.Detail01Activity.class);
		} else if (notificationType == 3) {
			intent = new Intent(SplashActivity.this, CouponDetailActivity.class);
		} else if (notificationType == 4) {
			intent = new Intent(SplashActivity.this,
					InformationDetail01Activity.class);
		}

		if (intent != null) {
			intent.putExtra("ref_id", notificationItemID);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get CLEAR_TOP and
			// NEW_TASK alone.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			else
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);

			SplashActivity.this.startActivity(intent);
			SplashActivity.this.finish();
		}
	}

	/**
	 * Final step of the successful paths. It may run on IntentLauncher's worker thread, which is
	 * why its dialog is posted with runOnUiThread. It reloads the shop from the store, so only a
	 * persisted shop is used.
	 */
	private void _finishConfig() {
		myApplication.shop = ShopDA.initWithShop(SplashActivity.this,
				myApplication.SHOP_ID);

		// Without a stored theme nothing can be drawn: the user may retry from ThemeTask or close
		// the screen.
		if (myApplication.themeManager == null
				|| myApplication.themeManager.spec == null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(SplashActivity.this)
							.setTitle(R.string.error_not_found_application_theme)
							.setMessage(getString(R.string.retry_ask))
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											mThemeTask = new ThemeTask();
											mThemeTask
													.execute((Void[]) null);
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											SplashActivity.this.finish();
										}
									}).show();
				}
			});

			return;
		}

		// Background bitmaps are cached on MyApplication for the menu screens.
		myApplication.topBG = BitmapHelper.getBitmapFromFile(myApplication.themeDir
				+ File.separator + myApplication.themeManager.spec.top_bg);
		myApplication.contentBG = BitmapHelper.getBitmapFromFile(myApplication.themeDir
				+ File.separator + myApplication.themeManager.spec.content_bg);
		// Colors are six-digit hex strings; subtracting 0x1000000 leaves a negative int whose top
		// byte is FF, an opaque ARGB color. For example FF0000 is 16711680, minus 16777216 gives
		// -65536, which is 0xFFFF0000, opaque red. A bad or null value falls back to 000000,
		// giving -16777216, opaque black.
		try {
			myApplication.contentTopicColor = Integer.parseInt(
					myApplication.themeManager.spec.content_topic_color, 16) - 0x1000000;
		} catch (Exception e) {
			e.printStackTrace();
			myApplication.contentTopicColor = Integer.parseInt("000000", 16) - 0x1000000;
		}

		try {
			myApplication.contentDetailColor = Integer.parseInt(
					myApplication.themeManager.spec.content_detail_color, 16) - 0x1000000;
		} catch (Exception e) {
			e.printStackTrace();
			myApplication.contentDetailColor = Integer.parseInt("000000", 16) - 0x1000000;
		}

		try {
			myApplication.tabColor = Integer.parseInt(
					myApplication.themeManager.spec.tab_font_color, 16) - 0x1000000;
		} catch (Exception e) {
			e.printStackTrace();
			myApplication.tabColor = Integer.parseInt("000000", 16) - 0x1000000;
		}

		try {
			myApplication.tabColorActive = Integer.parseInt(
					myApplication.themeManager.spec.tab_font_color_active, 16) - 0x1000000;
		} catch (Exception e) {
			e.printStackTrace();
			myApplication.tabColorActive = Integer.parseInt("000000", 16) - 0x1000000;
		}

		try {
			myApplication.navColor = Integer.parseInt(
					myApplication.themeManager.spec.top_font_color, 16) - 0x1000000;
		} catch (Exception e) {
			e.printStackTrace();
			myApplication.navColor = Integer.parseInt("000000", 16) - 0x1000000;
		}

		// A pending notification takes priority over the normal home screen.
		if (notificationItemID != 0 && notificationType != 0) {
			openNotification();
		} else {
			Intent intent = null;

			// The theme alias chooses the home layout; an alias not listed leaves intent null, so
			// nothing starts and the splash stays open.
			if (myApplication.themeManager.spec.alias.equals("TAB")) {
				intent = new Intent(SplashActivity.this, MainTabActivity.class);
			} else if (myApplication.themeManager.spec.alias.equals("DASHBOARD")) {
				intent = new Intent(SplashActivity.this,
						DashboardMenuLayoutActivity.class);
			} else if (myApplication.themeManager.spec.alias.equals("LINE")) {
				intent = new Intent(SplashActivity.this,
						LineMenuLayoutActivity.class);
			} else if (myApplication.themeManager.spec.alias.equals("RIGHT_LINE")) {
				intent = new Intent(SplashActivity.this,
						LineRightMenuLayoutActivity.class);
			} else if (myApplication.themeManager.spec.alias.equals("MENU_LIST")) {
				intent = new Intent(SplashActivity.this,
						TextListMenuLayoutActivity.class);
			} else if (myApplication.themeManager.spec.alias.equals("DASHBOARD_PORTAL")) {
				intent = new Intent(SplashActivity.this,
						DashboardPortalMenuLayoutActivity.class);
			} else if (myApplication.themeManager.spec.alias.equals("SMART_LIST")) {
				intent = new Intent(SplashActivity.this,
						SmartListMenuActivity.class);
			} else if (myApplication.themeManager.spec.alias.equals("SMART_LIST_RIGHT")) {
				intent = new Intent(SplashActivity.this,
						SmartListRightMenuActivity.class);
			} else if (myApplication.themeManager.spec.alias.equals("SMART_LIST_CENTER")) {
				intent = new Intent(SplashActivity.this,
						SmartListCenterMenuActivity.class);
			} else if (myApplication.themeManager.spec.alias.equals("SPORT_LIST")) {
				intent = new Intent(SplashActivity.this,
						SportListMenuActivity.class);
			}

			if (intent != null) {
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Used only for force_open_app. If forceUpdate is set it posts _getThemeConfig to the UI
	 * thread, since AsyncTask must be started there; otherwise it waits SLEEP_TIME seconds and
	 * calls _finishConfig directly on this thread.
	 */
	private class IntentLauncher extends Thread {

		@Override
		public void run() {

			if (forceUpdate) {
				SplashActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						_getThemeConfig();
					}
				});

			} else {
				try {
					Thread.sleep(SLEEP_TIME * 1000);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}

				_finishConfig();
			}
		}
	}

	/**
	 * One pending download: name is the file name relative to themeDir, and url is the full
	 * request URL including the random query.
	 */
	private class ContentFile {
		public String name;
		public String url;

		public ContentFile(String name, String url) {
			this.name = name;
			this.url = url;
		}
	}

	/**
	 * Writes bitmap as PNG to themeDir/fileName, replacing any existing file; PNG is lossless, so
	 * the quality value 85 is ignored. Names resolving outside themeDir are skipped, and write
	 * errors are only printed.
	 */
	private void saveFile(Bitmap bitmap, String fileName) {
		File file = new File(myApplication.themeDir + File.separator + fileName);
		if (!isInThemeDir(file)) {
			return;
		}
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the check.
	 * The trailing separator stops a sibling such as themeOld from matching a base of theme. If
	 * canonicalization fails the answer is false, which makes callers skip the file.
	 */
	private boolean isInThemeDir(File file) {
		try {
			String base = new File(myApplication.themeDir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
