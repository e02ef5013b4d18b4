/*
 * Shows one message thread as a scrolling list and lets the user answer it with text or a photo,
 * re-reply, or reconnect, each through a Retrofit call whose reply is a JSONObject. onCreateView
 * builds the view and either fetches the newest page or rebinds the adapter kept from an earlier
 * view, and scrolling to the very top then fetches older pages. The thread's metadata lives in the
 * host activity's mstData: it is read for request parameters and rewritten after a successful send
 * or reconnect, with mstDataChange set so the activity can tell it changed. A bottom panel
 * switches between the text input and a status bar according to the send type, the t_del flag and
 * who sent the latest message. Limits on re-replies, reconnects and photo uploads are kept in
 * StoreM as timestamps and a counter.
 */
package com.pelvavio.rainbow.topg.activity.read;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.PrefTime;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.DBUtil;
import com.pelvavio.rainbow.topg.util.GTimeUtil;
import com.pelvavio.rainbow.topg.util.LimitUtil;
import com.pelvavio.rainbow.topg.util.PhotoUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import com.androidquery.AQuery;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadDetailFragment extends Fragment implements View.OnClickListener {

	/**
	 * Replaced on each onCreateView, while fields such as adapter belong to the fragment instance
	 * and survive the view being torn down and rebuilt.
	 */
	private View rootView;
	/**
	 * Bound to rootView, so each viewQuery.id(...) lookup searches the current layout.
	 */
	private AQuery viewQuery;

	private ListView listView;
	/**
	 * When this is non-null at onCreateView, its items are reused and no network load is made.
	 * setupAdapter swaps in a new instance each time it runs.
	 */
	private ReadDetailListAdapter adapter;
	private Context context;

	/**
	 * Cast from getActivity() in onCreateView, so this fragment only works inside that activity
	 * type. It supplies mstData, the mstDataChange flag, the ad calls and the camera and gallery
	 * flows.
	 */
	private ReadDetailSherlockFragmentActivity activity;

	/**
	 * Recycled and cleared by releaseBitmap when the view is destroyed.
	 */
	private Bitmap photoBitmap;

	/**
	 * Passed to sendMessage for text replies; this value is what selects the sendReplyMsg.json
	 * endpoint.
	 */
	private final int replyRequestCode = 10000;

	/**
	 * Becomes true the first time any status panel is shown and is never reset. showAd receives
	 * !statusShown, so only that first display passes true; enableTextInput passes the current
	 * value to hideAd.
	 */
	boolean statusShown = false;
	/**
	 * True while a page request is in flight, so the scroll listener does not start a second load
	 * on top of it. The callbacks set it back to false.
	 */
	boolean loading = false;
	/**
	 * Set by any scroll-state change and cleared when an older page is requested. The top-of-list
	 * check therefore fires only after the user has actually scrolled, not when onScroll runs
	 * because setSelection moved the list.
	 */
	boolean scrolled = false;

	/**
	 * Set when the user confirms the re-reply dialog. While it is true, a successful text send
	 * stores a new re-reply limit three days ahead.
	 */
	boolean resendMode = false;

	/**
	 * Runs on every view creation. Without mstData it returns the bare layout, with click handlers
	 * attached but no adapter or scroll listener. Otherwise it sets up the send-type badge and the
	 * scroll listener. On the first creation it starts a fresh load; on later creations it rebinds
	 * the kept items, restores the scroll position and recomputes the bottom panel.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		UbigUtil.checkSys(this.getActivity());

		rootView = inflater.inflate(R.layout.f_read_detail, container, false);

		activity = (ReadDetailSherlockFragmentActivity) getActivity();
		context = getActivity();
		viewQuery = new AQuery(getActivity(), rootView);

		// The old list's position, read before the field is pointed at the new list.
		int curTop = listView == null ? 0 : listView.getFirstVisiblePosition();
		listView = (ListView) rootView.findViewById(R.id.list);

		rootView.findViewById(R.id.btnSend).setOnClickListener(this);
		rootView.findViewById(R.id.lBtnMsgStatus01).setOnClickListener(this);
		rootView.findViewById(R.id.lBtnMsgStatus02).setOnClickListener(this);
		rootView.findViewById(R.id.lBtnPhoto).setOnClickListener(this);

		// With no thread metadata there is nothing to load, so the badge, the scroll listener and
		// the network request are all skipped.
		if(activity.mstData == null) {
			return rootView;
		}

		// Defaults to 100 when the key is absent. That value matches none of the cases below, so
		// no badge is shown.
		int sendType = activity.mstData.optInt("send_type", 100);

		// Types 210 and 220 show a tappable badge. When the stored user id differs from the
		// thread's to_ids, the badge moves from the right edge to the left. The defaults -1 and -2
		// differ, so a missing stored id and a missing to_ids never count as equal.
		if(sendType == 210) {
			viewQuery.id(R.id.iBtnSendType).visible();
			viewQuery.id(R.id.iBtnSendType).image(R.drawable.ic_megaphone_circle);
			rootView.findViewById(R.id.iBtnSendType).setOnClickListener(this);

			if(StoreIDS.get(context, -1) != activity.mstData.optInt("to_ids", -2)) {
				View v = viewQuery.id(R.id.iBtnSendType).getView();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				// A rule value of 0 removes the right-edge alignment; without it the view would be
				// aligned to both edges at once.
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				v.setLayoutParams(params);
			}
		}else if(sendType == 220) {
			viewQuery.id(R.id.iBtnSendType).visible();
			viewQuery.id(R.id.iBtnSendType).image(R.drawable.ic_todaytopg_circle);
			rootView.findViewById(R.id.iBtnSendType).setOnClickListener(this);

			if(StoreIDS.get(context, -1) != activity.mstData.optInt("to_ids", -2)) {
				View v = viewQuery.id(R.id.iBtnSendType).getView();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				v.setLayoutParams(params);
			}
		}else if(sendType == 500) {
			viewQuery.id(R.id.iBtnSendType).visible();
			viewQuery.id(R.id.iBtnSendType).image(R.drawable.ic_manager_circle);
			rootView.findViewById(R.id.iBtnSendType).setOnClickListener(this);
		}

		// Older pages load only when the user has scrolled, nothing is loading, the first visible
		// row is row 0, and that row's top sits flush with the list's top.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrolled = true;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(scrolled && !loading) {
					// top visible
					if(firstVisibleItem == 0) {
						View child = view.getChildAt(0);
						if(child != null) {
							// A top of 0 means row 0 is fully in view, not just partly showing.
							if(child.getTop() == 0) {
								ReadDetailListAdapter adapter = (ReadDetailListAdapter) listView.getAdapter();
								JSONObject msg = adapter.getItem(0);
								// Reads the midx of the oldest loaded message, and the request
								// asks for midx - 1. Example: a top item with midx 41 calls
								// loadPreviousPage(40). A midx of 1, or a missing midx (which
								// defaults to 1), means nothing older exists, so no request is
								// made.
								int midx = msg.optInt("midx", 1);
								if(midx > 1) {
									// Cleared before the request, so the next load needs a fresh
									// scroll gesture.
									scrolled = false;
									loadPreviousPage(midx - 1);
								}
							}
						}
					}
				}
			}
		});

		// A null adapter means this fragment instance is being created for the first time.
		// Otherwise only the view was rebuilt, and the kept items are shown again without a
		// network call.
		if(adapter == null) {
			setupAdapter(new JSONArray());
			getInitReadDetail();
		}else {
			// setupAdapter wraps the same JSONArray in a new adapter and jumps to the end.
			// setSelection(curTop) then moves back to the earlier position. Passing null makes
			// applyMessageStatus find the latest qualifying message among the kept items.
			setupAdapter(adapter.getItems());
			listView.setSelection(curTop);
			applyMessageStatus(null);
		}

		return rootView;
	}

	/**
	 * Fetches the newest page of the thread. loading stays true until a response or failure
	 * reaches the fragment. On success, msg_dt_List inside result replaces the empty adapter set
	 * by onCreateView. The latest message whose type is not "100" is then saved through DBUtil and
	 * used to choose the bottom panel.
	 */
	public void getInitReadDetail() {
		Retrofit retrofit = RetrofitUtil.getRetrofit(this.context);
		RetrofitService retrofitService = retrofit.create(RetrofitService.class);
		Call<JSONObject> call = retrofitService.post("getFirstReadMsgDtInfoV3.json", getParamsForInit());

		RetrofitUtil.showProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());
		loading = true;

		call.enqueue(new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				// A callback can arrive after the fragment has been detached. At that point
				// getString and the views can no longer be used, so the reply is dropped.
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());

				JSONObject result = response.body();

				if (result == null) {
					// Retrofit returns a null body for a non-success HTTP response; that case is
					// shown as code 101.
					Toast.makeText(context, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
					loading = false;
				} else {
					JSONObject resultObj = result.optJSONObject("result");
					JSONArray msgs = resultObj == null ? null : resultObj.optJSONArray("msg_dt_List");
					if (msgs != null) {
						setupAdapter(msgs);

						// lastItem starts as an empty object, and msgNo and mIdx stay at -1 unless
						// the loop finds a match. Example: for an empty list, or a list where
						// every item has type "100", the else branch below runs and the panel is
						// left untouched.
						JSONObject lastItem = new JSONObject();

						String msgNo = "-1";
						int mIdx = -1;

						// Scans backwards from the newest item and stops at the first one whose
						// type is not "100". A missing type reads as "-1", so it counts. Example:
						// types ["1","1","100"] stop at index 1.
						for (int i = msgs.length() - 1; i >= 0; i--) {
							lastItem = msgs.optJSONObject(i);
							if(!"100".equals(lastItem.optString("type", "-1"))) {
								msgNo = lastItem.optString("msg_no", "-1");
								mIdx = lastItem.optInt("midx", -1);
								break;
							}
						}

						// Both values must have been found before the message is saved and the
						// panel is updated; otherwise only loading is cleared.
						if (!msgNo.equals("-1") && mIdx != -1) {
							DBUtil.checkAndSavePushMsgInfoForReadDt(context, msgNo, mIdx);
							loading = false;
							applyMessageStatus(lastItem);
						} else {
							CLog.d("잘못된 정보임  msgNo = -1 , mIdx = -1");
							loading = false;
						}

					} else {
						// Reached when either result or msg_dt_List is missing.
						Toast.makeText(context, getString(R.string.error_server_no_data) + "[rAQSaveGcm]", Toast.LENGTH_SHORT).show();
						loading = false;
					}
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable e) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				loading = false;
				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());
				CLog.d("network error reason:" + e.getMessage());
				Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Parameters for the first page: msg_no, midx and opponent_ids from mstData, the stored
	 * country code, and the device/server minute offset from PrefTime, which is 0 if it was never
	 * stored. A missing midx is sent as -1. mstData must be non-null.
	 */
	public Map<String, Object> getParamsForInit() {
		Map<String, Object> params = new HashMap<>();

		String countryCodes = StoreM.getString(context, "SU_COUNTRYCODES", "");

		params.put("msg_no", activity.mstData.optString("msg_no", ""));
		params.put("midx", activity.mstData.optInt("midx", -1));
		params.put("opponent_ids", activity.mstData.optInt("opponent_ids", -1));
		params.put("country_code", countryCodes);
		params.put("market", "google");
		params.put("dif_minute", PrefTime.getPreferences(context).getLong("DIFDEVICESERVERMINUTE", 0));
		return params;
	}

	/**
	 * Picks the bottom panel in priority order. Send type 500 shows the manager notice. Otherwise
	 * a true t_del shows the deleted notice. Otherwise the latest message whose type is not "100"
	 * decides: if the current user sent it, the sent status is shown; if someone else did, the
	 * text input is shown. When jItem is null, that message is looked up in the adapter's items.
	 */
	private void applyMessageStatus(JSONObject jItem) {
		int sendType = activity.mstData.optInt("send_type", 100);

		if (sendType == 500) {
			showManagerStatus();
		} else if (activity.mstData.optBoolean("t_del", false)) {
			showDeletedStatus();
		} else {
			if(jItem == null) {
				JSONArray jData = adapter.getItems();

				// The same backwards scan as in getInitReadDetail. If every item has type "100",
				// jItem ends as item 0. With an empty list the loop never runs and jItem stays
				// null, so the panel is left as it was.
				for (int i = jData.length() - 1; i >= 0; i--) {
					jItem = jData.optJSONObject(i);

					if(!"100".equals(jItem.optString("type", "-1"))) {
						break;
					}
				}
			}else {
				jItem.optInt("from_ids", -1);
			}

			if(jItem != null) {
				int fromIds = jItem.optInt("from_ids", -1);
				// A message without from_ids leaves the panel unchanged.
				if(fromIds !=-1){
					if(StoreIDS.get(context, -1) == fromIds) {
						showSentStatus();
					} else {
						enableTextInput();
					}
				}
			}
		}
	}

	/**
	 * Requests the page for mIdx, which is the midx just below the oldest loaded message, and puts
	 * the returned rows before the existing ones. The list is read from a top-level resultList,
	 * not from inside result as in the first-page call.
	 */
	private void loadPreviousPage(int mIdx) {
		Retrofit retrofit = RetrofitUtil.getRetrofit(this.context);
		RetrofitService retrofitService = retrofit.create(RetrofitService.class);
		Call<JSONObject> call = retrofitService.post("getReadMsgDtListV2.json", buildPageParams(mIdx));

		RetrofitUtil.showProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());
		loading = true;

		call.enqueue(new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());

				JSONObject result = response.body();

				if (result == null) {
					Toast.makeText(context, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
					loading = false;
				} else {
					JSONArray msgs = result.optJSONArray("resultList");
					if(msgs == null) {
						Toast.makeText(context, getString(R.string.error_server_no_data) + "[rAQGetReadMsgDt]", Toast.LENGTH_SHORT).show();
						loading = false;
					}else {
						// An empty page adds nothing, but loading is still cleared so that a later
						// scroll can trigger another request.
						if(msgs.length() != 0){
							prependItems(msgs);
						}
						loading = false;
					}
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable e) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				loading = false;
				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());
				CLog.d("network error reason:" + e.getMessage());
				Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Same base fields as getParamsForInit, but with the requested midx and without opponent_ids.
	 */
	private Map<String, Object> buildPageParams(int mIdx) {
		Map<String, Object> params = new HashMap<>();

		String countryCodes = StoreM.getString(context, "SU_COUNTRYCODES", "");

		params.put("msg_no", activity.mstData.optString("msg_no", ""));
		params.put("midx", mIdx);
		params.put("country_code", countryCodes);
		params.put("market", "google");
		params.put("dif_minute", PrefTime.getPreferences(context).getLong("DIFDEVICESERVERMINUTE", 0));

		return params;
	}

	/**
	 * Builds a new adapter instead of updating the old one, so any earlier adapter reference no
	 * longer backs the list. It then asks the list to show position data.length(), one past the
	 * last row, which brings the newest messages into view.
	 */
	private void setupAdapter(JSONArray data) {
		int ids = StoreIDS.get(context, -1);

		adapter = new ReadDetailListAdapter(context, activity.mstData.optInt("send_type", 100), data, ids);
		listView.setAdapter(adapter);
		listView.setSelection(data.length());
	}

	/**
	 * The older page goes through addItemsOrderReverse. When its n rows land in front of the
	 * existing ones, setSelection(n) keeps the previously top row in view. Example: 20 new rows
	 * move the old first row to position 20, and that position is selected.
	 */
	private void prependItems(JSONArray data) {
		ReadDetailListAdapter adapter = (ReadDetailListAdapter) listView.getAdapter();

		adapter.addItemsOrderReverse(data);
		adapter.notifyDataSetChanged();

		listView.setSelection(data.length());
	}

	/**
	 * Adds one message at the end. The scroll is posted, so it runs after the list has handled
	 * notifyDataSetChanged and can reach the new last row.
	 */
	private void appendItem(final JSONObject data) {
		final ReadDetailListAdapter adapter = (ReadDetailListAdapter) listView.getAdapter();

		adapter.addItem(data);
		adapter.notifyDataSetChanged();
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(adapter.getItems().length());
			}
		});
	}

	@Override
	public void onClick(View v) {
		// UbigUtil.overlapTouch() can swallow the click before any branch runs.
		if (UbigUtil.overlapTouch())
			return;
		switch (v.getId()) {
		// Both status buttons behave the same way. Manager threads get an info dialog, deleted
		// threads get the reconnect dialog, and all other threads get the re-reply dialog.
		case R.id.lBtnMsgStatus01:
		case R.id.lBtnMsgStatus02:

			int sendType = activity.mstData.optInt("send_type", 100);

			if (sendType == 500) {
				UbigUtil.infoDialog(context, getString(R.string.manager_message), getString(R.string.manager_message_expl));
			} else if(activity.mstData.optBoolean("t_del", false)) {
				showReconnectDialog();
			} else{
				showResendDialog();
			}
			break;

		// An empty box does nothing. The text is read again through viewQuery for the actual send.
		case R.id.btnSend:
			String inStr = ((EditText) rootView.findViewById(R.id.etMsg)).getText().toString();
			if (!"".equals(inStr))
				sendMessage(replyRequestCode, viewQuery.id(R.id.etMsg).getText().toString());
			break;
		case R.id.lBtnPhoto:
			startPhotoAttach();
			break;
		// The badge tap depends on send type. For 210 it fetches the megaphone when megaphone_no
		// is set, and otherwise shows a plain dialog. For 500 and 220 it shows info dialogs only.
		case R.id.iBtnSendType:
			int type = activity.mstData.optInt("send_type", 100);
			if(type == 210) {
				int megaphoneNo = activity.mstData.optInt("megaphone_no", -1);

				if(megaphoneNo == -1) {
					UbigUtil.infoDialog(context, getString(R.string.megaphone_paper));
				}else {
					requestMegaphone(megaphoneNo);
				}
			}else if(type == 500) {
				UbigUtil.infoDialog(context, getString(R.string.manager_message), getString(R.string.the_manager_message));
			}else if(type == 220){
				UbigUtil.infoDialog(context, getString(R.string.act_read_msg07));
			}
			break;
		}
	}

	/**
	 * Fetches a megaphone by its number and shows it in a dialog. This call does not touch
	 * loading, so it can overlap a page load.
	 */
	private void requestMegaphone(int megaphoneNo) {
		Retrofit retrofit = RetrofitUtil.getRetrofit(this.context);
		RetrofitService retrofitService = retrofit.create(RetrofitService.class);
		Call<JSONObject> call = retrofitService.post("getMegaphone.json", buildMegaphoneParams(megaphoneNo));

		RetrofitUtil.showProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());

		call.enqueue(new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());

				JSONObject result = response.body();

				if (result == null) {
					Toast.makeText(context, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
				} else {
					JSONObject resultObj = result.optJSONObject("result");

					if(resultObj == null) {
						UbigUtil.infoDialog(context, getString(R.string.megaphone_paper));

					}else {
						// approval defaults to "A", so a reply with no approval field shows the
						// content. Only "C" shows the deleted notice, and missing content shows as
						// empty text.
						if("C".equals(resultObj.optString("approval", "A"))) {
							UbigUtil.infoDialog(context, getString(R.string.deleted_megaphone));
						}else {
							String content = resultObj.optString("content", "");
							UbigUtil.infoDialog(context, getString(R.string.megaphone_paper),content);
						}
					}
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable e) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());
				CLog.d("network error reason:" + e.getMessage());
				Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	private Map<String, Object> buildMegaphoneParams(int megaphoneNo) {
		Map<String, Object> params = new HashMap<>();
		params.put("no", megaphoneNo);
		return params;
	}

	/**
	 * Sends a text reply. The send button is hidden for the whole request and shown again on each
	 * response or failure that reaches the fragment, so a second tap cannot start a parallel send.
	 */
	private void sendMessage(int type, String msg) {
		viewQuery.id(R.id.btnSend).gone();

		String reqUrl = "";
		if(type == replyRequestCode) {
			reqUrl = "sendReplyMsg.json";
		}
		Retrofit retrofit = RetrofitUtil.getRetrofit(this.context);
		RetrofitService retrofitService = retrofit.create(RetrofitService.class);
		Call<JSONObject> call = retrofitService.post(reqUrl, buildReplyParams(msg));

		RetrofitUtil.showProgressBar((ProgressBar) viewQuery.id(R.id.pbSend).getView());

		// Set before the request is sent, so the activity sees the thread as changed even when the
		// send later fails.
		activity.mstDataChange = true;
		UbigUtil.hideKeyboard(context, viewQuery.id(R.id.etMsg).getView());
		call.enqueue(new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbSend).getView());

				JSONObject result = response.body();

				if (result == null) {
					Toast.makeText(context, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
					viewQuery.id(R.id.btnSend).visible();
				} else {
					JSONObject resultObj = result.optJSONObject("result");

					if (resultObj == null) {
						Toast.makeText(context, getString(R.string.error_server_no_data) + "[rAQReply]", Toast.LENGTH_SHORT).show();
						viewQuery.id(R.id.btnSend).visible();
					} else if (resultObj.optBoolean("SUCCESS", false)) {
						viewQuery.id(R.id.etMsg).text("");
						showSentStatus();
						JSONObject jMyMsgInfo = resultObj.optJSONObject("my_msg_info");
						DBUtil.replyPushMsgInfo(context, jMyMsgInfo);

						if(resendMode) {
							// Example: a re-reply sent now sets SL_MSGRESENDLIMITTIMEL to now plus
							// three days, and showResendDialog blocks further re-replies until
							// that moment has passed.
							Calendar cal = GTimeUtil.getCurCalendar();
							cal.add(Calendar.DAY_OF_MONTH, 3);
							StoreM.putLong(context, "SL_MSGRESENDLIMITTIMEL", cal.getTimeInMillis());
						}

						updateLastMessageInfo(jMyMsgInfo);

						appendItem(jMyMsgInfo);

						viewQuery.id(R.id.btnSend).visible();
					}else {
						Toast.makeText(context, getString(R.string.error_server_not_save) + "[rAQReply]", Toast.LENGTH_SHORT).show();
						viewQuery.id(R.id.btnSend).visible();
					}
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable e) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbSend).getView());
				viewQuery.id(R.id.btnSend).visible();
				CLog.d("network error reason:" + e.getMessage());
				Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Request body for sendReplyMsg. The sender comes from StoreIDS and the recipient is mstData's
	 * opponent_ids. u_info comes from buildUserInfo, plus the country code, the market and the
	 * stored minute offset.
	 */
	private Map<String, Object> buildReplyParams(String msg) {
		Map<String, Object> params = new HashMap<>();

		int ids = StoreIDS.get(context, -1);
		String countryCode = StoreM.getString(context, "SU_COUNTRYCODES", "");

		params.put("ids", ids);
		params.put("country_code", countryCode);
		params.put("msg_no", activity.mstData.optString("msg_no", ""));
		params.put("to_ids", activity.mstData.optInt("opponent_ids", -1));
		params.put("u_info", buildUserInfo());
		params.put("msg", msg);
		params.put("market", "google");
		params.put("dif_minute", PrefTime.getPreferences(context).getLong("DIFDEVICESERVERMINUTE", 0));

		return params;
	}

	/**
	 * Copies the sent message's midx, from_ids and c_date_time into mstData. optInt with no
	 * fallback gives 0 for a missing or non-numeric key, while midx falls back to -1.
	 */
	private void updateLastMessageInfo(JSONObject jMyMsgInfo) {
		try {
			activity.mstData.put("midx", jMyMsgInfo.optInt("midx", -1));
			activity.mstData.put("last_from_ids", jMyMsgInfo.optInt("from_ids"));
			activity.mstData.put("c_date_time", jMyMsgInfo.optInt("c_date_time"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Does nothing until onCreateView has set rootView, or when the layout has no etMsg.
	 */
	public void setHideKeyboard() {
		if(rootView != null) {
			EditText editText = (EditText) rootView.findViewById(R.id.etMsg);
			if(editText != null){
				UbigUtil.hideKeyboard(context, editText);
			}
		}
	}

	/**
	 * Chooses the half of mstData that belongs to the current user. If the stored id equals
	 * to_ids, the t_ fields are used; otherwise the f_ fields are. The id is compared as text, so
	 * id 57 becomes "57". A missing to_ids ("") selects the f_ fields. fav_type defaults to "H".
	 */
	private String buildUserInfo() {
		int age;
		String local;

		String toIds = Integer.toString(StoreIDS.get(context, -1));

		if(toIds.equals(activity.mstData.optString("to_ids", ""))) { // 보내야할 idx 가 to idx
			age = activity.mstData.optInt("t_age", -1);
			local = activity.mstData.optString("t_local", "");
		}else { // 보내야할 idx 가 from idx
			age = activity.mstData.optInt("f_age", -1);
			local = activity.mstData.optString("f_local", "");
		}

		String favType = activity.mstData.optString("fav_type", "H");

		return UbigUtil.getStrMyInfo(context, favType, age, local);
	}

	/**
	 * Hides the input row and shows the deleted-thread notice. showAd receives true only if no
	 * status panel has been shown yet by this instance.
	 */
	private void showDeletedStatus() {
		viewQuery.id(R.id.llSend).gone();
		viewQuery.id(R.id.llMsgStatus).visible();
		viewQuery.id(R.id.txtStatus).text(getString(R.string.delete_msg_short));
		viewQuery.id(R.id.ivMsgStatus).image(R.drawable.ic_recon_black);

		activity.showAd(!statusShown);
		statusShown = true;
	}

	/**
	 * Uses the same panel as showDeletedStatus, with the already-sent text. It is reached after a
	 * load, a text send, a photo upload or a reconnect.
	 */
	private void showSentStatus() {
		viewQuery.id(R.id.llSend).gone();
		viewQuery.id(R.id.llMsgStatus).visible();
		viewQuery.id(R.id.txtStatus).text(getString(R.string.alread_send_msg_short));
		viewQuery.id(R.id.ivMsgStatus).image(R.drawable.ic_right__black);

		activity.showAd(!statusShown);
		statusShown = true;
	}

	/**
	 * Shows the input row, sets up the limits and the button tint, and focuses the box. hideAd
	 * receives whether a status panel had been shown earlier.
	 */
	private void enableTextInput() {
		viewQuery.id(R.id.llMsgStatus).gone();
		viewQuery.id(R.id.llSend).visible();

		final TextView sendButton = (TextView) rootView.findViewById(R.id.btnSend);
		final EditText messageInput = (EditText) rootView.findViewById(R.id.etMsg);
		UbigUtil.blockEditMenu(messageInput);
		// setFilters replaces any existing filters with a single cap of 200 characters.
		messageInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
		// The watcher tints the send button according to whether the box has text.
		// beforeTextChanged saves the text as it was before each edit, so the edit can be undone.
		messageInput.addTextChangedListener(new TextWatcher() {
			String lastString = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() > 0)
					sendButton.setTextColor(UbigUtil.getColor(context, R.color.colorAccent));
				else
					sendButton.setTextColor(UbigUtil.getColor(context, R.color.inact_button_text));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				lastString = s.toString();
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Example: pasting text that wraps to 31 lines puts back the pre-edit text and
				// moves the cursor to its end, so the box stays under 30 lines.
				if(messageInput.getLineCount() >= 30) {
					messageInput.setText(lastString);
					messageInput.setSelection(messageInput.length());
				}
			}
		});

		messageInput.requestFocus();

		activity.hideAd(statusShown);
	}

	/**
	 * Shows the manager notice with the attention icon in the status panel; the ad call follows
	 * the same first-display rule as the other status views.
	 */
	private void showManagerStatus() {
		viewQuery.id(R.id.llMsgStatus).gone();
		viewQuery.id(R.id.llMsgStatus).visible();
		viewQuery.id(R.id.txtStatus).text(getString(R.string.the_manager_message));
		viewQuery.id(R.id.ivMsgStatus).image(R.drawable.ic_attention_black);

		activity.showAd(!statusShown);
		statusShown = true;
	}

	/**
	 * SL_MSGRECONLIMITTIMEL holds the earliest time another reconnect is allowed, or 0 if none was
	 * ever made. A positive diff means that time has passed and the reconnect offer is shown.
	 * Otherwise a dialog shows when the limit ends, with a button that hands off to
	 * LimitUtil.showInitLimit.
	 */
	private void showReconnectDialog() {
		long limitTime = StoreM.getLong(context, "SL_MSGRECONLIMITTIMEL", 0);
		Calendar limitCal = GTimeUtil.getCalendarByTimeInMillis(limitTime);
		Calendar nowCal = GTimeUtil.getCurCalendar();
		long diff = nowCal.getTimeInMillis() - limitCal.getTimeInMillis();

		// Example: a reconnect made two days ago stored a limit three days in the future, so diff
		// is negative and the already-reconnected dialog names that date. The 5 in the message
		// matches the five days added after a successful reconnect.
		if(diff > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);

			builder.setTitle(getString(R.string.re_connection))
			       .setMessage(getString(R.string.re_connection_asking,
			    		   5))
				      .setPositiveButton(getString(R.string.use),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestReconnect();
						}
					}).setNegativeButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);

			builder.setTitle(getString(R.string.re_connection))
					.setMessage(getString(R.string.already_re_connection_msg,
							GTimeUtil.strDateTime(limitCal)))
					.setPositiveButton(getString(R.string.close),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setNegativeButton(getString(R.string.limit_init_btn),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LimitUtil.showInitLimit(context, 13000, 3000);
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
	}

	/**
	 * Asks the server to reconnect this thread. On success it stores a new limit five days ahead
	 * and updates the reconnect fields in mstData. It also clears t_del so that applyMessageStatus
	 * no longer takes the deleted branch, then shows the sent status.
	 */
	protected void requestReconnect() {
		Retrofit retrofit = RetrofitUtil.getRetrofit(this.context);
		RetrofitService retrofitService = retrofit.create(RetrofitService.class);
		Call<JSONObject> call = retrofitService.post("reConnection.json", buildReconnectParams());

		RetrofitUtil.showProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());

		call.enqueue(new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());

				JSONObject result = response.body();

				if (result == null) {
					Toast.makeText(context, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
				} else {
					JSONObject resultObj = result.optJSONObject("result");

					if (resultObj == null) {
						Toast.makeText(context, getString(R.string.error_server_no_data) + "[rAQReCon]", Toast.LENGTH_SHORT).show();
					} else if (resultObj.optBoolean("SUCCESS", false)) {
						Calendar cal = GTimeUtil.getCurCalendar();
						cal.add(Calendar.DAY_OF_MONTH, 5);
						StoreM.putLong(context, "SL_MSGRECONLIMITTIMEL", cal.getTimeInMillis());

						Toast.makeText(context, getString(R.string.re_connected_msg), Toast.LENGTH_SHORT).show();

						try {
							String ids = Integer.toString(StoreIDS.get(context, -1));
							// Each put is in one try, so a failure partway leaves the earlier keys
							// written and skips setting mstDataChange.
							activity.mstData.put("recon", 1);
							activity.mstData.put("recon_ids", ids);
							activity.mstData.put("t_del", 0);
							activity.mstData.put("t_del_ids", "");
							activity.mstDataChange = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}

						showSentStatus();
					}else {
						Toast.makeText(context, getString(R.string.error_server_not_save) + "[rAQReCon]", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable e) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());
				CLog.d("network error reason:" + e.getMessage());
				Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Only the user id and msg_no are sent.
	 */
	private Map<String, Object> buildReconnectParams() {
		Map<String, Object> params = new HashMap<>();

		int ids = StoreIDS.get(context, -1);

		params.put("ids", ids);
		params.put("msg_no", activity.mstData.optString("msg_no", ""));

		return params;
	}

	/**
	 * The same gate as showReconnectDialog, using SL_MSGRESENDLIMITTIMEL with three days.
	 * Confirming opens the input in resend mode instead of sending a request right away.
	 */
	private void showResendDialog() {
		long limitTime = StoreM.getLong(context, "SL_MSGRESENDLIMITTIMEL", 0);
		Calendar limitCal = GTimeUtil.getCalendarByTimeInMillis(limitTime);
		Calendar nowCal = GTimeUtil.getCurCalendar();
		long diff = nowCal.getTimeInMillis() - limitCal.getTimeInMillis();

		if(diff > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);

			builder.setTitle(getString(R.string.re_reply))
			       .setMessage(getString(R.string.re_send_asking,
			    		   3))
				      .setPositiveButton(getString(R.string.re_reply),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							openSendForResend();
						}
					}).setNegativeButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);

			builder.setTitle(getString(R.string.re_reply))
					.setMessage(getString(R.string.already_re_send_msg,
							GTimeUtil.strDateTime(limitCal)))
					.setPositiveButton(getString(R.string.close),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setNegativeButton(getString(R.string.limit_init_btn),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LimitUtil.showInitLimit(context, 12000, 1000);
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
	}

	/**
	 * resendMode must be set before the next send, so that a successful send records the three-day
	 * limit.
	 */
	public void openSendForResend() {
		resendMode = true;
		enableTextInput();
	}

	/**
	 * Item 0 starts the camera flow and item 1 the gallery; both are handled by the activity.
	 */
	private void showPhotoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);

		String[] info = new String[] { getString(R.string.camera), getString(R.string.album) };

		builder.setItems(info,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							openCamera();
							return;
						case 1:
							openAlbum();
							return;
						default:
						}
					}
				});

		builder.create().show();
	}

	/**
	 * Permission checks and launching the camera are done by the activity.
	 */
	protected void openCamera() {
		activity.checkCameraAndStoragePermission();
	}

	protected void openAlbum() {
		activity.openGallery();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only R_CODE_PHOTO with RESULT_OK starts an upload. Cancelled or other results are
		// ignored.
		switch (requestCode) {
			case ReadDetailSherlockFragmentActivity.R_CODE_PHOTO:
				if (Activity.RESULT_OK == resultCode) {
					// The uploaded image is read by uploadPhoto from PhotoUtil.getImgFile, not
					// from the Intent passed in.
					uploadPhoto();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Nulling after recycle keeps a second call from recycling the same bitmap again.
	 */
	private void releaseBitmap() {
		if (photoBitmap != null) {
			photoBitmap.recycle();
			photoBitmap = null;
		}
	}

	@Override
	public void onDestroyView() {
		releaseBitmap();
		super.onDestroyView();
	}

	/**
	 * Allows two photos per window. SL_PHOTOSENDTIMEL marks the window start and SL_PHOTOSENDCNTI
	 * counts the uploads in it; the count is raised only in uploadPhoto after a success.
	 */
	private void startPhotoAttach() {
		// 일하루에 두장까지 가능하도록,
		final long photoSendTime = StoreM.getLong(context, "SL_PHOTOSENDTIMEL", 0);
		int photoSendCount = StoreM.getInt(context, "SL_PHOTOSENDCNTI", 0);

		Calendar limitCal = GTimeUtil.getCalendarByTimeInMillis(photoSendTime);
		Calendar nowCal = GTimeUtil.getCurCalendar();

		// Blocks when the window has not expired and two photos are already counted. Example: a
		// count of 2 inside the window shows the limit dialog and returns; a count of 1 goes on to
		// the confirmation dialog.
		if(!GTimeUtil.moreThanDay(limitCal, nowCal) && photoSendCount >= 2){
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);

			builder.setTitle(getString(R.string.photo_attach))
					.setMessage(getString(R.string.act_send_msg07,
							2))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.close),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setNegativeButton(getString(R.string.limit_init_btn),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LimitUtil.showInitLimit(context, 11000, 1000);
							dialog.dismiss();
						}
					});

			builder.create().show();
			return;
		}

		// Once the window has expired, it restarts now with a count of 0, so the confirmation
		// shows 2 allowed and 0 used.
		if(GTimeUtil.moreThanDay(limitCal, nowCal)) { //하루지나면 초기화
			StoreM.putLong(context, "SL_PHOTOSENDTIMEL", GTimeUtil.getCurTimeInMillis());
			StoreM.putInt(context, "SL_PHOTOSENDCNTI", 0);
			photoSendCount = 0;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);

		builder.setTitle(getString(R.string.photo_attach))
		       .setMessage(getString(R.string.act_send_msg05,
		    		   2, photoSendCount))
			      .setPositiveButton(getString(R.string.use),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming hides the keyboard and clears any typed text, then asks for
						// camera or album.
						UbigUtil.hideKeyboard(context, viewQuery.id(R.id.etMsg).getView());
						viewQuery.id(R.id.etMsg).text("");
						showPhotoDialog();
					}
				}).setNegativeButton(getString(R.string.close),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Uploads the picked image as the multipart part attach_img, sent alongside the photo
	 * parameters. mstDataChange is set before the request. On success it counts toward the daily
	 * limit, shows the sent status, saves through DBUtil, copies the message into mstData and
	 * appends it to the list. A reply without a result object changes nothing.
	 */
	private void uploadPhoto() {
		Retrofit retrofit = RetrofitUtil.getRetrofit(context);

		File imgFile = PhotoUtil.getImgFile(context);

		// The whole file becomes the part body; its own file name is sent as the part's file name.
		RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), imgFile);
		MultipartBody.Part body = MultipartBody.Part.createFormData("attach_img", imgFile.getName(), requestBody);

		Call<JSONObject> call = retrofit.create(RetrofitService.class).postWithImg("sendReplyMsgWithPhoto.json", body, buildPhotoParams());

		RetrofitUtil.showProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());

		activity.mstDataChange = true;
		call.enqueue(new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());

				JSONObject result = response.body();

				if (result == null) {
					Toast.makeText(context, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
				} else {
					JSONObject resultObj = result.optJSONObject("result");

					if (resultObj != null) {
						if (resultObj.optBoolean("SUCCESS", false)) {
							// The counter only goes up here, after the server reports success, so
							// a failed upload does not use up one of the two daily photos.
							int count = StoreM.getInt(context, "SL_PHOTOSENDCNTI", 0);
							StoreM.putInt(context, "SL_PHOTOSENDCNTI", ++count);

							JSONObject jMyMsgInfo = resultObj.optJSONObject("my_msg_info");

							showSentStatus();

							DBUtil.replyPushMsgInfo(context, resultObj);

							updateLastMessageInfo(jMyMsgInfo);

							appendItem(jMyMsgInfo);
						}else {
							Toast.makeText(context, getString(R.string.error_photo_reg_msg),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable e) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				RetrofitUtil.hideProgressBar((ProgressBar) viewQuery.id(R.id.pbMain).getView());
				CLog.d("network error reason:" + e.getMessage());
				Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * Every value here is a string, unlike the map in buildReplyParams. The recipient is again
	 * mstData's opponent_ids, sent as -1 when missing.
	 */
	private Map<String, Object> buildPhotoParams() {
		Map<String, Object> params = new HashMap<>();

		String ids = Integer.toString(StoreIDS.get(context, -1));
		String msgNo = activity.mstData.optString("msg_no", "");
		String toIds = Integer.toString(activity.mstData.optInt("opponent_ids", -1));
		String uInfo = buildUserInfo();

		params.put("ids", ids);
		params.put("country_code", StoreM.getString(context, "SU_COUNTRYCODES", ""));
		params.put("msg_no", msgNo);
		params.put("to_ids", toIds);
		try {
			// u_info is URL-encoded as UTF-8 for the photo request. Java always supports UTF-8, so
			// this encoding cannot be rejected.
			params.put("u_info", URLEncoder.encode(uInfo, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return params;
	}
}
