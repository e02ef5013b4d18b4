/*
 * Shows a paged list of earlier megaphone messages fetched from the server, and lets the user act
 * on or report each entry. onCreateView builds the list with a non-selectable header. On first
 * creation it starts the first request; when the view is recreated it rebuilds the adapter from
 * the items kept in the adapter field. When scrolling stops at the bottom, the next page is
 * requested using the last item's "no", and each non-empty page is appended after one random ad
 * from the activity. A long press or a row's report area opens a reason dialog, and a successful
 * report stores the block locally and replaces the matching row with a notice.
 */
package com.pelvavio.rainbow.topg.activity.submain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.SubMainActivity;
import com.pelvavio.rainbow.topg.activity.com.WebViewActivity;
import com.pelvavio.rainbow.topg.com.dialog.RandomCallDialog;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.DBUtil;
import com.pelvavio.rainbow.topg.util.LimitUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import com.androidquery.AQuery;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  사전 메가폰내역을 표시하는 페이지
 *
 */
public class PreMegaphoneListFragment extends Fragment implements View.OnClickListener {

    /**
     * Recomputed on every onScroll call and only read when scrolling settles, so it reflects the
     * final resting position.
     */
    boolean atBottom = false;   // 스크롤 페이징 관련
    /**
     * Set just before a list request is enqueued and cleared when its response or failure is
     * handled, so a second page request cannot start while one is running.
     */
    boolean loading = false;

    private ViewGroup rootView = null;
    private AQuery aquery = null;
    private SubMainActivity activity = null;

    private ListView listView = null;
    /**
     * Held on the fragment instance rather than the view, so its items survive view recreation and
     * are reused in onCreateView instead of being fetched again.
     */
    public PreMegaphoneListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // SYS 정보를 확인
        UbigUtil.checkSys(getActivity());

        rootView = (ViewGroup) inflater.inflate(R.layout.f_pre_megaphone, container, false);
        activity = (SubMainActivity) getActivity();
        aquery = new AQuery(getActivity(), rootView);
        listView = (ListView) rootView.findViewById(R.id.lvPreMegaphone);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging is checked only when the list comes to rest, so one fling leads to at
                // most one request.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (atBottom && !loading) {
                        // getItem subtracts one for the header, so passing getCount returns the
                        // last data item; with three items, getItem(3) reads index 2.
                        JSONObject item = getAdapter().getItem(getAdapter().getCount());
                        // An item without a "no" stops paging here, since -1 is also the marker
                        // requestList uses for the first page.
                        if (item != null && item.optInt("no", -1) != -1) {
                            // 상하단 검사하여 업데이트
                            requestList(item.optInt("no"));
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the header row, so the list counts as at the bottom once
                // the last visible position reaches it; the greater-than-zero check keeps an empty
                // list from matching.
                atBottom = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The click position counts the header as 0, which getItem shifts back to the data
                // index.
                JSONObject item = getAdapter().getItem(position);
                // The type picks the action, matching the display branches in getView; types with
                // no case here do nothing on click.
                int type = item.optInt("type", -1);

                switch (type) {
                    case 110:
                        // 확인 메시지
                        UbigUtil.infoDialog(getActivity(), item.optString("title", ""), item.optString("content", ""));
                        break;
                    case 120:
                        // 웹뷰
                        openWebView(item.optString("title", ""), item.optString("url", ""));
                        break;
                    case 121:
                        // URL 이동
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(item.optString("url", "")));
                        startActivity(intent);
                        break;
                    case 130:
                        // CALL 다이얼
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        // The "url" field holds the number for this type, and ACTION_DIAL only
                        // fills the dialer without placing the call.
                        callIntent.setData(Uri.parse("tel:" + item.optString("url", "")));
                        startActivity(callIntent);
                        break;
                    case 200:
                        // 답장하기 --> 메시지 작성 페이지
                        if (!LimitUtil.checkReportStop(getActivity()))
                            UbigUtil.megaphoneReply(getActivity(), aquery, R.id.pbMain, item);
                        break;
                    case 501:
                        // 랜덤 통화 다이얼로그
                        new RandomCallDialog(activity, activity).show();
                        break;
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Same gate as the report dialog. Returning true consumes the long press, so the
                // item click does not also fire.
                if (!LimitUtil.checkReportStop(getActivity())) {
                    JSONObject item = getAdapter().getItem(position);
                    showReportDialog(item.optInt("ids", -1), item.optString("content", ""), item.optInt("no", -1));
                }
                return true;
            }
        });

        // 헤더 셋팅
        TextView txtTitle = (TextView) rootView.findViewById(R.id.txtHeardTitle);
        txtTitle.setText(getString(R.string.previous_megaphone_msg));
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout headerView = (LinearLayout) vi.inflate(R.layout.list_header_item, null);
        // Passing false makes the header non-selectable. It is added before initAdapter sets an
        // adapter, the order older Android releases require.
        listView.addHeaderView(headerView, null, false);

        // Null only on the first creation of this fragment instance, so only then is a fresh first
        // page fetched.
        if (adapter == null) {
            initAdapter(new JSONArray());
            // 사전 메가폰내역 조회
            requestList(-1);
        } else {
            int oldScrollIndex = listView.getFirstVisiblePosition();

            // 다른 화면에서 넘어올 경우
            initAdapter(adapter.getItems());

            // 기존 스크롤 위치로 다시 셋팅
            listView.setSelection(oldScrollIndex);
        }

        activity.setTitleText(getString(R.string.megaphone));

        return rootView;
    }

    /**
     * lastNo of -1 asks for the first page; any other value is sent as l_no so the server
     * continues after that item.
     */
    private void requestList(int lastNo) {
        Call<JSONObject> call = RetrofitUtil.getRetrofit(getActivity())
                .create(RetrofitService.class).post("getPreMagaphoneListV2.json", buildListParams(lastNo));
        // The progress bar shown here is hidden in both callbacks, except when they return early
        // because the fragment is detached.
        RetrofitUtil.showProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());
        loading = true;
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // Responses can arrive after the fragment is detached, when getActivity is null
                // and getString would throw, so nothing is touched then.
                if (getActivity() == null || !isAdded())
                    return;

                RetrofitUtil.hideProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());

                JSONObject jsonObject = response.body();

                // body is null for an unsuccessful HTTP status or a body that could not be
                // converted, so both get the same toast.
                if (jsonObject == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[Code=101]"
                            , Toast.LENGTH_SHORT).show();
                    loading = false;
                } else {
                    JSONArray array = jsonObject.optJSONArray("resultList");
                    if (array == null) {
                        // 결과가 없을 경우 처리
                        Toast.makeText(getActivity(), getString(R.string.error_server_no_data) + "[rAQGetRreMegaphone]"
                                , Toast.LENGTH_SHORT).show();
                        loading = false;
                    } else {
                        // An empty page appends nothing, not even an ad, so the list never ends in
                        // ad-only rows.
                        if (array.length() != 0)
                            appendItems(array, activity.megaphoneAdJaForList);      // 리스트 결과 추가
                        loading = false;
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (getActivity() == null || !isAdded())
                    return;

                RetrofitUtil.hideProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());

                loading = false;

                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(getActivity(), getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the first page omits l_no. The country code defaults to an empty string when none is
     * stored.
     */
    private Map<String, Object> buildListParams(int lastNo) {
        Map<String, Object> params = new HashMap<>();
        String countryCode = StoreM.getString(getActivity(), "SU_COUNTRYCODES", "");

        if (lastNo != -1)
            params.put("l_no", lastNo);

        params.put("country_code", countryCode);
        // Every page request carries the megaphone numbers blocked in the local DB.
        params.put("blocking_no", DBUtil.getBlockingMegaphoneNos(getActivity()));

        return params;
    }

    /**
     * Passing the old adapter's getItems array shares that same JSONArray with the new adapter, so
     * no items are copied.
     */
    private void initAdapter(JSONArray items) {
        adapter = new PreMegaphoneListAdapter(getActivity(), items);
        listView.setAdapter(adapter);
    }

    /**
     * ads may be empty, in which case only the page rows are added.
     */
    private void appendItems(JSONArray array, JSONArray ads) {
        PreMegaphoneListAdapter adapter = getAdapter();
        adapter.addItems(array, ads);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // No view ids are handled, so clicks routed here have no effect.
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * 웹뷰액티비티 페이지를 오픈한다.
     */
    private void openWebView(String title, String url) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // SINGLE_TOP reuses a WebViewActivity already on top of the stack instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private PreMegaphoneListAdapter getAdapter() {
        if (adapter == null)
            adapter = (PreMegaphoneListAdapter) listView.getAdapter();
        return adapter;
    }

    private void showReportDialog(final int ids, final String content, final int no) {

        // Checked again here because the dialog can also be opened from a row's report area, which
        // skips the long-press gate.
        if (!LimitUtil.checkReportStop(getActivity())) {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.UbigBaseDialogAlertStyle);
            builder.setTitle(getString(R.string.report));
            builder.setMessage(content);

            // 신고 사유 입력 필드
            final EditText editBox = new EditText(getActivity());
            editBox.setHint(getString(R.string.write_report_reason));
            // The reason is capped at 50 characters and kept to one line, with the keyboard
            // showing a done action.
            editBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            editBox.setSingleLine();
            editBox.setMaxLines(1);
            editBox.setLongClickable(false);
            editBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
            UbigUtil.blockEditMenu(editBox);

            // 신고 사유 입력 레이아웃
            final TextInputLayout inputLayout = new TextInputLayout(getActivity());
            inputLayout.addView(editBox);
            inputLayout.setPadding(
                    UbigUtil.transPixelByDip(getActivity(), 10),
                    UbigUtil.transPixelByDip(getActivity(), 10),
                    UbigUtil.transPixelByDip(getActivity(), 10),
                    0);
            // Enabling errors up front reserves the space that the empty-reason message uses
            // later.
            inputLayout.setErrorEnabled(true);

            editBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reset errors.
                    if (s.length() > 0) {
                        inputLayout.setError("");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            builder.setView(inputLayout);
            // The builder listener is left empty because builder buttons close the dialog
            // automatically; the real handler is set after show so an empty reason can keep the
            // dialog open.
            builder.setPositiveButton(getString(R.string.report)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.setNegativeButton(getString(R.string.cancel)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            final android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
            // getButton returns null until the dialog is shown, so this must follow dialog.show().
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)  // 확인
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 신고 사유가 있을 경우
                            if (!"".equals(editBox.getText().toString())) {

                                //신고사유에서 엔터 값 제거
                                String reason = editBox.getText().toString().
                                        replaceAll(System.getProperty("line.separator"), "");

                                // 메가폰 신고 진행
                                reportMegaphone(ids, reason, no);
                                // 다이얼로그 닫음
                                dialog.dismiss();
                            } else {
                                // 에러 메시지 표시
                                inputLayout.setError(getString(R.string.error_field_must_not_be_empty));
                            }
                        }
                    });
        }
    }

    /**
     * 메가폰 신고
     */
    private void reportMegaphone(final int megaphoneIds, final String reason, final int no) {

        // The megaphone's own ids and no identify what is reported, and buildReportParams adds the
        // reporter's ids and country.
        Call<JSONObject> call = RetrofitUtil.getRetrofit(getActivity())
                .create(RetrofitService.class).post("reportMegaphone.json", buildReportParams(megaphoneIds, reason, no));
        RetrofitUtil.showProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (getActivity() == null || !isAdded())
                    return;

                RetrofitUtil.hideProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());

                JSONObject jsonObject = response.body();

                if (jsonObject == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[Code=101]"
                            , Toast.LENGTH_SHORT).show();
                } else {
                    // The result object carries SUCCESS, ResultMsg and, on success, the data of
                    // the blocked megaphone.
                    JSONObject resultItem = jsonObject.optJSONObject("result");
                    if (resultItem == null) {
                        // 결과가 없을 경우 처리
                        Toast.makeText(getActivity(), getString(R.string.error_server_no_data) + "[rAQReportMegaphone]"
                                , Toast.LENGTH_SHORT).show();

                    } else {
                        boolean success = resultItem.optBoolean("SUCCESS", false);
                        // Only a "duplication" failure gets a toast; any other failure message is
                        // ignored without feedback.
                        if (!success) {
                            String resultMsg = resultItem.optString("ResultMsg", "");
                            // 신고 실패에 대한 처리
                            if ("duplication".equals(resultMsg)) {
                                Toast.makeText(getActivity(), getString(R.string.report_duplicate_msg), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // 정상 처리
                            JSONObject toData = resultItem.optJSONObject("data");

                            // 로컬 DB 에 차단할 메가폰 저장
                            DBUtil.insertBlockingMegaphohne(getActivity(), toData.optInt("no", -1), toData.optString("ids", "-1"));

                            // 메세지 내용 변경
                            try {
                                // Making the row type 110 lets getView draw it as a notice, and
                                // clicking it shows an info dialog instead of opening a reply.
                                toData.put("type", 110);

                                // 메세지 내용 변경
                                toData.put("content", getString(R.string.previous_report_received));
                                // The title reads as local and age, for example "A/25", as type
                                // 110 rows show their title in brackets.
                                toData.put("title", toData.optString("local", "") + "/" + toData.optInt("age", -1));

                                PreMegaphoneListAdapter adapter = getAdapter();

                                // 받은 메가폰 메시지에 적용하기
                                JSONArray source = adapter.getItems();
                                JSONArray updatedItems = new JSONArray();

                                // A new array is built with the row whose "no" matches replaced by
                                // toData. The -1 and -2 defaults keep a row and data that both
                                // lack "no" from matching.
                                for (int i = 0; i < source.length(); i++) {
                                    JSONObject obj = source.optJSONObject(i);

                                    if (obj.optInt("no", -1) == toData.optInt("no", -2)) {
                                        updatedItems.put(toData);
                                    } else {
                                        updatedItems.put(obj);
                                    }
                                }
                                // The array is swapped inside the same adapter, so the fragment's
                                // adapter field stays valid.
                                adapter.setItems(updatedItems);
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(getActivity(), getString(R.string.report_msg), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (getActivity() == null || !isAdded())
                    return;

                RetrofitUtil.hideProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());

                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(getActivity(), getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });

        // 로컬 DB 에서 유효기간 지난 메가폰 제거
        DBUtil.deleteOldBlockingMegaphone(getActivity());
    }

    /**
     * 신고에 필요한 파라메터를 구성합니다.
     */
    private Map<String, Object> buildReportParams(int megaphoneIds, String reason, int no) {
        Map<String, Object> params = new HashMap<>();

        // The reporter's own ids, or -1 when none is stored.
        int ids = StoreIDS.get(getActivity(), -1);
        String countryCode = StoreM.getString(getActivity(), "SU_COUNTRYCODES", "");

        params.put("ids", ids);
        params.put("country_code", countryCode);
        params.put("megaphone_ids", megaphoneIds);
        params.put("reason", reason);
        params.put("no", no);   // 차단한 메가폰 no

        return params;
    }

    /**
     * getItem expects ListView positions that count the header as 0, while getView receives
     * positions relative to the adapter, so the two are offset by one.
     */
    public class PreMegaphoneListAdapter extends BaseAdapter {
        private Context context = null;
        private JSONArray items = null;

        public PreMegaphoneListAdapter(Context context, JSONArray items) {
            this.context = context;
            // A null array becomes an empty one, so getCount and addItems can rely on items being
            // present.
            this.items = items == null ? new JSONArray() : items;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public JSONObject getItem(int position) {
            JSONObject item = null;
            try {
                // Position 0 is the header and maps to index -1, which makes get throw a
                // JSONException that is caught here, so null is returned.
                item = (JSONObject) items.get(position - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setItems(JSONArray array) {
            items = array;
        }

        public JSONArray getItems() {
            return items;
        }

        /**
         * Each call adds one randomly chosen ad ahead of the page's rows; with three ads and a
         * random value of 0.7, index 2 is picked.
         */
        public void addItems(JSONArray array, JSONArray ads) {

            // 광고 랜덤 추가
            int adsCount = ads.length();
            if (adsCount > 0)
                items.put(ads.optJSONObject((int) (Math.random() * adsCount)));

            for (int i = 0; i < array.length(); i++) {
                items.put(array.optJSONObject(i));
            }
        }

        /**
         * Caches the row's three views in the row tag, so recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder {
            public TextView txtUserInfo = null;
            public TextView txtContent = null;
            public LinearLayout llReport = null;
        }

        private ViewHolder createViewHolder(View v) {
            ViewHolder holder = new ViewHolder();
            holder.txtUserInfo = (TextView) v.findViewById(R.id.txtUserInfo);
            holder.txtContent = (TextView) v.findViewById(R.id.txtContent);
            holder.llReport = (LinearLayout) v.findViewById(R.id.llReport);

            return holder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            PreMegaphoneListAdapter.ViewHolder holder;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.pre_megaphone_list_part, parent, false);
                holder = createViewHolder(v);
                v.setTag(holder);
            } else {
                if (v.getTag() == null) {
                    holder = createViewHolder(v);
                } else {
                    holder = (PreMegaphoneListAdapter.ViewHolder) v.getTag();
                }
            }

            try {
                // No header shift here, because getView positions already start at the first data
                // item.
                JSONObject item = (JSONObject) items.get(position);

                int type = item.optInt("type", -1);
                final String content = item.optString("content", "");

                // Only type 200 rows show location and age with a report area; the listener
                // captures this row's ids and no for the dialog.
                if (200 == type) { // 사전 메가폰내역

                    final int ids = item.optInt("ids", -1);
                    final int no = item.optInt("no", -1);

                    // 메세지
                    holder.txtUserInfo.setText("[" + item.optString("local", "") + "/" + item.optInt("age", -1) + "]");
                    holder.txtContent.setTextColor(UbigUtil.getColor(context, R.color.material_grey_800));
                    holder.txtContent.setText(content);
                    holder.llReport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showReportDialog(ids, content, no);
                        }
                    });
                    holder.llReport.setVisibility(View.VISIBLE);
                } else if (121 == type || 120 == type
                        || 110 == type || 130 == type
                        || 501 == type) { // 메세지
                    holder.txtUserInfo.setText("[" + item.optString("title", "") + "]");
                    holder.txtContent.setTextColor(UbigUtil.getColor(context, R.color.colorAccent));
                    holder.txtContent.setText(content);
                    holder.llReport.setVisibility(View.GONE);
                } else {
                    // Other types leave the user line empty and show the title line, then the
                    // content. If both are empty, the row shows "[ERROR]\nError".
                    String msg = "";

                    holder.txtUserInfo.setText("");
                    if (!"".equals(item.optString("title", ""))) {
                        // 메세지
                        msg = msg + "[" + item.optString("title", "") + "]\n";
                    }
                    if (!"".equals(content))
                        msg = msg + content;
                    if ("".equals(msg))
                        msg = "[ERROR]\nError";

                    // Other types use the same grey text as type 200 rows but have no report area.
                    holder.txtContent.setTextColor(UbigUtil.getColor(context, R.color.material_grey_800));
                    holder.txtContent.setText(msg);
                    holder.llReport.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return v;
        }
    }
}
