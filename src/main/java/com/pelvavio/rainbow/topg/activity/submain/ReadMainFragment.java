/*
 * Shows the user's read messages in a list. It fetches them from the server, merges in the read
 * state stored in the local database, and keeps the list current as the user opens, updates and
 * deletes messages. The shared fields tie this together: adapter holds the current JSONArray of
 * items, listView shows it and views looks up the progress bar and empty-state panel. Every
 * network call shows the pbMain progress bar, and each reply first checks that the fragment is
 * still attached before touching the UI. Results from the detail screen come back through
 * onActivityResult, which either removes a row, patches it in place and refreshes it from the
 * server, or reloads the whole list.
 */
package com.pelvavio.rainbow.topg.activity.submain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.SubMainActivity;
import com.pelvavio.rainbow.topg.activity.more.manual.ManualActivity;
import com.pelvavio.rainbow.topg.activity.read.ReadDetailSherlockFragmentActivity;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.PrefTime;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.DBUtil;
import com.pelvavio.rainbow.topg.util.LimitUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter field outlives a recreated view, so returning to this fragment reuses the loaded
 * items instead of fetching them again.
 */
public class ReadMainFragment extends Fragment {

    /**
     * Root of the inflated f_read_main layout, returned from onCreateView and used as the lookup
     * scope for views.
     */
    private View rootView;
    /**
     * AQuery bound to rootView; every progress-bar and empty-panel lookup goes through it by view
     * id.
     */
    private AQuery views;

    /**
     * Host activity cast to SubMainActivity in onCreateView, so any other host fails there with a
     * ClassCastException; used to set the title and to launch the detail screen.
     */
    private SubMainActivity activity;

    /**
     * Stays null until the first list response arrives; onCreateView uses that null to decide
     * between fetching and reusing items.
     */
    private ReadListAdapter adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UbigUtil.checkSys(getActivity());

        rootView = inflater.inflate(R.layout.f_read_main, container, false);
        // The cast ties this fragment to SubMainActivity.
        activity = (SubMainActivity) getActivity();
        views = new AQuery(getActivity(), rootView);

        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When LimitUtil.checkReportStop returns true the tap is ignored and no detail
                // screen opens.
                if (LimitUtil.checkReportStop(getActivity())) {
                    return;
                }

                // Declared final so the Runnable below can read it; the whole row is serialized to
                // a string and passed as the "data" extra.
                final JSONObject item = adapter.getItem(position);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (item != null) {
                            Intent i = new Intent();
                            i.setClass(getActivity(), ReadDetailSherlockFragmentActivity.class);
                            String itemJson = item.toString();
                            i.putExtra("data", itemJson);
                            // Launched through the host activity with request code 200, the same
                            // value onActivityResult checks for.
                            activity.startActivityForResult(i, 200);
                        }
                    }
                }).start();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press asks to delete the row's message by its msg_no; returning true
                // consumes the event, so no click follows.
                JSONObject item = adapter.getItem(position);
                if (item != null) {
                    confirmDelete(true, item.optString("msg_no"));
                }
                return true;
            }
        });

        TextView heardTv = (TextView) rootView.findViewById(R.id.txtHeardTitle);
        heardTv.setText(getString(R.string.act_read_msg05));

        LinearLayout headerView = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_header_item, null);
        // Passing false for isSelectable makes the header row unclickable, so it fires neither
        // listener above.
        listView.addHeaderView(headerView, null, false); // 세번째 파라미터가 중요함.

        LinearLayout footerView = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer, null);
        // The footer is also added as non-selectable, for the same reason as the header.
        listView.addFooterView(footerView, null, false);

        activity.setTitleText(getString(R.string.list));

        // A null adapter means nothing has been loaded yet, so the list is fetched; otherwise the
        // existing items are reattached to the new ListView.
        if (adapter == null) {
            getReadList();
        } else {
            // The first visible row is read before initAdapter, because setting a new adapter
            // scrolls back to the top; for example, if row 12 was on top, setSelection(12) puts it
            // back.
            int index = listView.getFirstVisiblePosition();
            initAdapter(adapter.getItems());
            listView.setSelection(index);
            // ==================================================
            updateEmptyState(adapter.getItems()); //empty 업데이트

            // If the new-message flag is set, it is cleared first and then the list is reloaded,
            // so the cached items are replaced with fresh data.
            if (UbigUtil.isReceiveNewMsg(getActivity())) {
                UbigUtil.confirmReceiveNewMsg(getActivity());
                getReadList();
            }
        }

        return rootView;
    }

    /**
     * The three lifecycle overrides that follow only call super.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 읽은 편지 목록 받기
     */
    public void getReadList() {
        // ================================================================================================
        // rAQGetReadMsg
        Call<JSONObject> call = RetrofitUtil.getRetrofit(getActivity()).create(RetrofitService.class).post("getReadListV2.json", getParamsForGetReadList());

        // Shown before the request is queued; both callbacks hide it, but only after the attached
        // check passes.
        RetrofitUtil.showProgressBar((ProgressBar) views.id(R.id.pbMain).getView());

        call.enqueue(new Callback<JSONObject>() {

            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // The reply can arrive after the fragment is detached, when getString and
                // getActivity would fail; returning early skips all UI work.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                RetrofitUtil.hideProgressBar((ProgressBar) views.id(R.id.pbMain).getView());

                JSONObject responseData = response.body();
                // Retrofit gives a null body for error responses, so that case ends with a toast
                // and the current list is left as it is.
                if (responseData == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    return;
                }

                final JSONArray resultList = responseData.optJSONArray("resultList");
                // A missing resultList keeps the old rows; an empty one only adds a toast and
                // still goes on, so the empty panel shows and the adapter is cleared.
                if (resultList == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_no_data) + "[rAQGetReadMsg]", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (resultList.length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.act_read_msg02), Toast.LENGTH_SHORT).show();
                    }
                }
                // The empty state is decided from the server's array before the local merge.
                updateEmptyState(resultList); // Empty화면 업데이트 코드

                // 쪽지읽음상태값 로컬디비에서 불러옴
                JSONArray jAry = DBUtil.getAllPushMsgInfoForRead(getActivity(), resultList);
                // Every successful load builds a new adapter, which also resets the scroll
                // position.
                initAdapter(jAry);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                RetrofitUtil.hideProgressBar((ProgressBar) views.id(R.id.pbMain).getView());
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(getActivity(), getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
        // ================================================================================================
    }

    /**
     * 편지 읽기 Request 파라미터 설정
     */
    public Map<String, Object> getParamsForGetReadList() {
        // Builds the request body for getReadListV2.json from stored values.
        Map<String, Object> params = new HashMap<String, Object>();

        // Falls back to -1 when no ids is stored, and to an empty string when no country code is
        // stored.
        int ids = StoreIDS.get(getActivity(), -1);
        String countryCode = StoreM.getString(getActivity(), "SU_COUNTRYCODES", "");

        params.put("ids", ids);
        params.put("country_code", countryCode);
        // The market value is fixed to "google" here; getParamsForReflash does not send it.
        params.put("market", "google");
        // Device-to-server time difference in minutes from PrefTime, sent as 0 when it was never
        // stored.
        params.put("dif_minute", PrefTime.getPreferences(getActivity()).getLong("DIFDEVICESERVERMINUTE", 0));

        return params;
    }

    /**
     * Fetches one message from getRead.json by msgNo and swaps the matching row for the server's
     * copy, marked as read.
     */
    public void getReadReflash(String msgNo) {
        // ================================================================================================
        // rAQGetReadMsgForReflash
        Call<JSONObject> call = RetrofitUtil.getRetrofit(getActivity()).create(RetrofitService.class).post("getRead.json", getParamsForReflash(msgNo));

        RetrofitUtil.showProgressBar((ProgressBar) views.id(R.id.pbMain).getView());

        call.enqueue(new Callback<JSONObject>() {

            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                RetrofitUtil.hideProgressBar((ProgressBar) views.id(R.id.pbMain).getView());

                JSONObject responseData = response.body();
                if (responseData == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A missing result, or a result without msg_no, leaves the list unchanged.
                JSONObject result = responseData.optJSONObject("result");
                if (result == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_no_data) + "[rAQGetReadMsgForReflash]", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    String msg_no = result.optString("msg_no", "");
                    if (!"".equals(msg_no)) {
                        try {
                            ReadListAdapter rAdapter = getReadAdapter();
                            JSONArray array = rAdapter.getItems();
                            JSONArray nArray = new JSONArray();
                            // Rebuilds the array at the same indexes, so row order is kept; for
                            // example, with rows [A, B, C] and msg_no B the result is [A, server B
                            // with read=true, C].
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject jobj = array.optJSONObject(i);
                                if (!jobj.optString("msg_no", "").equals(msg_no)) {
                                    nArray.put(i, jobj);
                                } else {
                                    result.put("read", true);
                                    // The matching row is replaced whole by the server object, so
                                    // any field the server did not return is gone from that row.
                                    nArray.put(i, result);
                                }
                            }

                            // Reuses the existing adapter and only notifies it, so the list
                            // redraws without losing its scroll position.
                            rAdapter.setItems(nArray);
                            rAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                RetrofitUtil.hideProgressBar((ProgressBar) views.id(R.id.pbMain).getView());
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(getActivity(), getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
        // ================================================================================================

    }

    /**
     * Same parameters as getParamsForGetReadList, except that msg_no takes the place of market.
     */
    public Map<String, Object> getParamsForReflash(String msgNo) {
        Map<String, Object> params = new HashMap<String, Object>();

        int ids = StoreIDS.get(getActivity(), -1);
        String countryCode = StoreM.getString(getActivity(), "SU_COUNTRYCODES", "");

        params.put("ids", ids);
        params.put("country_code", countryCode);
        params.put("msg_no", msgNo);
        params.put("dif_minute", PrefTime.getPreferences(getActivity()).getLong("DIFDEVICESERVERMINUTE", 0));

        return params;
    }

    /**
     * With isConfirm true a dialog asks first; with false the delete request goes out at once. The
     * long-press handler always passes true.
     */
    private void confirmDelete(boolean isConfirm, final String msgNo) {
        if (isConfirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.UbigBaseDialogAlertStyle);
            builder.setTitle(getString(R.string.delete));
            builder.setMessage(getString(R.string.paper_delete_qmsg));
            builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // The spinner is shown before UbigUtil.comMsgDelete sends the request, and the
                    // callbacks below hide it.
                    RetrofitUtil.showProgressBar((ProgressBar) views.id(R.id.pbMain).getView());
                    UbigUtil.comMsgDelete(getActivity(), new Callback<JSONObject>() {
                        @Override
                        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                            if (getActivity() == null || !isAdded()) {
                                return;
                            }
                            RetrofitUtil.hideProgressBar((ProgressBar) views.id(R.id.pbMain).getView());

                            JSONObject responseData = response.body();
                            if (responseData == null) {
                                Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            JSONObject result = responseData.optJSONObject("result");
                            if (result == null) {
                                Toast.makeText(getActivity(), getString(R.string.error_server_no_data) + "[rAQDeleteMsg]", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // A result whose SUCCESS is missing or false counts as a failed delete
                            // and shows a toast; a success does nothing more here.
                            boolean success = result.optBoolean("SUCCESS", false);
                            if (!success) {
                                Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[rAQDeleteMsg]", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        @Override
                        public void onFailure(Call<JSONObject> call, Throwable t) {
                            if (getActivity() == null || !isAdded()) {
                                return;
                            }
                            RetrofitUtil.hideProgressBar((ProgressBar) views.id(R.id.pbMain).getView());
                            CLog.d("network error reason:" + t.getMessage());
                            Toast.makeText(getActivity(), getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
                        }
                    }, msgNo);
                    // The row is removed right after the request is queued, without waiting for
                    // the reply; the callbacks only hide the spinner and report errors.
                    removeItem(msgNo);
                }
            }).setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Closing only dismisses the dialog; nothing is sent and the list stays the
                    // same.
                    arg0.dismiss();
                }
            }).show();
        } else {
            // Sends the delete at once, with no dialog and no showProgressBar call in this branch.
            UbigUtil.comMsgDelete(getActivity(), new Callback<JSONObject>() {
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    RetrofitUtil.hideProgressBar((ProgressBar) views.id(R.id.pbMain).getView());

                    JSONObject responseData = response.body();
                    if (responseData == null) {
                        Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONObject result = responseData.optJSONObject("result");
                    if (result == null) {
                        Toast.makeText(getActivity(), getString(R.string.error_server_no_data) + "[rAQDeleteMsg]", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    boolean success = result.optBoolean("SUCCESS", false);
                    if (!success) {
                        Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[rAQDeleteMsg]", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                @Override
                public void onFailure(Call<JSONObject> call, Throwable t) {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    RetrofitUtil.hideProgressBar((ProgressBar) views.id(R.id.pbMain).getView());
                    CLog.d("network error reason:" + t.getMessage());
                    Toast.makeText(getActivity(), getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
                }
            },msgNo);

            // The row is removed locally right away here as well, whatever the server later
            // replies.
            removeItem(msgNo);
        }
    }

    /**
     * 에피터 초기입력
     *
     * @param array
     */
    private void initAdapter(JSONArray array) {
        // Always makes a new adapter, which puts the ListView back at the top; onCreateView
        // restores the position afterwards.
        adapter = new ReadListAdapter(getActivity(), array);
        listView.setAdapter(adapter);
    }

    /**
     * 에피터 객체 가져오기
     * @return
     */
    private ReadListAdapter getReadAdapter() {
        // When the field is null, falls back to whatever adapter the ListView already holds.
        if (adapter == null) {
            adapter = (ReadListAdapter) listView.getAdapter();
        }
        return adapter;
    }

    // Empty화면 업데이트 코드
    private void updateEmptyState(JSONArray jData) {
        // Shows the llEmpty panel for an empty array and hides it otherwise; the manual link's
        // listener is set again on each empty call and replaces the previous one.
        if (jData.length() == 0) {
            views.id(R.id.llEmpty).visible();
            TextView manualTxt = (TextView) views.id(R.id.txtViewManual).getView();
            // fromHtml turns the &gt; and &lt; entities into > and <, so the link reads "> text <"
            // underlined.
            manualTxt.setText(UbigUtil.fromHtml("<u>&gt; " + getString(R.string.view_manual) + " &lt;</u>"));
            manualTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When UbigUtil.overlapTouch returns true, the tap starts nothing.
                    if (!UbigUtil.overlapTouch()) {
                        Intent i = new Intent();
                        i.setClass(getActivity(), ManualActivity.class); // Activity
                        startActivity(i);
                    }
                }
            });
        } else {
            views.id(R.id.llEmpty).gone();
        }
    }

    // 쪽지 한개 삭제
    private void removeItem(String msgNo) {
        // Builds a new array that leaves out every row whose msg_no equals msgNo, so duplicate
        // rows go too.
        ReadListAdapter rAdapter = getReadAdapter();

        JSONArray array = rAdapter.getItems();
        JSONArray nArray = new JSONArray();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject jobj = array.optJSONObject(i);
            if (!jobj.optString("msg_no", "").equals(msgNo)) {
                // Appending with put(jobj) closes the gaps; for example, removing B from [A, B, C]
                // gives [A, C].
                nArray.put(jobj);
            }
        }

        // When the last row is removed, a toast is shown and updateEmptyState then shows the empty
        // panel.
        if (nArray.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.act_read_msg02), Toast.LENGTH_SHORT).show();
        }

        // ==================================================
        updateEmptyState(nArray); //empty 업데이트
        // ==================================================

        // ==================================================
        // adapter에 데이터 변경 알림.
        rAdapter.setItems(nArray); // 쪽지 삭제된 새로운 Array 객체 셋
        rAdapter.notifyDataSetChanged();
        // ==================================================
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Handles only request code 200, the one used to open the detail screen, and only
        // resultCode 1; any other result is ignored.
        if (200 == requestCode) {
            if (1 == resultCode) {
                //데이터 새로고침
                if (UbigUtil.isReceiveNewMsg(getActivity())) {
                    // A pending new message turns into a full reload instead of per-row handling,
                    // since the reload replaces every row anyway.
                    UbigUtil.confirmReceiveNewMsg(getActivity());
                    getReadList();
                    return;
                }

                boolean changeData = intent.getBooleanExtra("mst_data_change", false); // false:Read 상태만 변경 true:쪽지를 전체 변경
                String msgNo = intent.getStringExtra("msg_no");
                // Without a msg_no extra there is no row to change, so the result is dropped.
                if (msgNo == null) {
                    return;
                }
                CLog.d("----변경된 msgNo : " + msgNo);
                if (changeData) {
                    boolean isDelete = intent.getBooleanExtra("act_delete", false);
                    // act_delete set means the detail screen deleted the message, so only the
                    // local row is removed; no request is sent.
                    if (isDelete) {
                        // ReadDetailSherlockFragmentActivity 에서 쪽지삭제 처리되어 삭제쪽지번호 긁어서 이 Fragment 에서 삭제실행
                        removeItem(msgNo);
                    } else {
                        String msgData = intent.getStringExtra("mst_data");
                        // The row is patched at once from the mst_data JSON, and getReadReflash
                        // then replaces it with the server's copy when that reply arrives.
                        chageListData(msgData);
                        //쪽지정보 변경내용 서버에서 가져오기
                        getReadReflash(msgNo);
                    }
                } else {
                    // For a read-only change, msgNo is handed to the adapter's changeRead.
                    adapter.changeRead(msgNo);
                }
            }
        }
    }

    /**
     * Parses the message JSON from the detail screen and updates the matching row in place; JSON
     * errors are printed and leave the list unchanged.
     */
    public void chageListData(String msgData) {
        try {
            JSONObject responseData = new JSONObject(msgData);
            String msg_no = responseData.optString("msg_no", "");
            // A message with no msg_no matches no row, so nothing changes.
            if (!"".equals(msg_no)) {
                try {
                    ReadListAdapter rAdapter = getReadAdapter();
                    JSONArray array = rAdapter.getItems();
                    JSONArray nArray = new JSONArray();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject jobj = array.optJSONObject(i);
                        if (!jobj.optString("msg_no", "").equals(msg_no)) {
                            nArray.put(i, jobj);
                        } else {
                            // The existing row object is changed in place rather than replaced, so
                            // its other fields stay; any field missing from msgData is written as
                            // -1, for example midx becomes -1 when msgData has no "midx".
                            jobj.put("read", true);               		//읽음여부 => 읽음처리
                            jobj.put("midx", responseData.optInt("midx", -1));                        		//쪽지번호
                            jobj.put("last_from_ids", responseData.optInt("last_from_ids", -1));        //마지막회신자
                            jobj.put("opponent_ids", responseData.optInt("opponent_ids", -1));       		//상대방
                            jobj.put("to_ids", responseData.optInt("to_ids", -1));                    	//받는 사람의 ids
                            jobj.put("from_ids", responseData.optInt("from_ids", -1));                	//보낸 사람의 ids
                            nArray.put(i, jobj);
                        }
                    }

                    // Notifying the existing adapter keeps the scroll position, unlike
                    // initAdapter.
                    rAdapter.setItems(nArray);
                    rAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
