/*
 * Shows the messages tied to one report in a full-screen dialog and fetches them from the server
 * page by page. The constructor titles the dialog from the report type, sizes the list to the
 * screen, installs an empty MsgListAdapter and calls loadFirstPage, which requests midx 0. When
 * scrolling stops at the list's end, the scroll listener passes the last loaded row's midx to
 * loadMore. The shared flags hasMore, loading and noMoreData decide whether that request is made.
 * Pages are appended by appendMessages, and each row shows text, a tappable photo or a tappable
 * link, placed left or right by its receiver.
 */
package com.pelvavio.rainbow.topg.com.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.activity.com.ImageZoomActivity;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.PrefTime;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgDtDialog extends Dialog implements View.OnClickListener {
    ListView msgList;

    Context context;
    private AQuery aquery;

    /**
     * Report record from the constructor; it supplies report_type, report_no, reporter_ids and
     * reported_ids, each read with -1 when missing.
     */
    JSONObject reportInfo = null;

    /**
     * Recomputed on every scroll event, so it reflects only the latest scroll position.
     */
    boolean hasMore = false; // 더많은 링크자료가 있는가?
    boolean loading = false; // 새로 링크자료를 불러들이고 있는가?
    /**
     * Once set true it is never reset, so after one empty page this dialog makes no more page
     * requests.
     */
    boolean noMoreData = false; // 더이상 가져올 링크자료가 없는가?

    /**
     * Refers to this dialog; onClick dismisses through it.
     */
    Dialog dialog = this;

    public MsgDtDialog(Context context, JSONObject reportInfo) {
        super(context);
        this.aquery = new AQuery(context);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_msg_dt);

        this.reportInfo = reportInfo;
        int reportType = reportInfo.optInt("report_type", -1);
        String title = UbigUtil.transReportTypeStrByCode(context, reportType);
        ((TextView) this.findViewById(R.id.txtTitle)).setText(title);

        ImageView ivClose = (ImageView) this.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        // The context must be an Activity; any other context fails this cast while the dialog is
        // being built.
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int wrapHeight = UbigUtil.transPixelByDip(context, 200);

        LinearLayout tempLayout = (LinearLayout) this.findViewById(R.id.temp_linearlayout);
        // The list area is the screen height minus wrapHeight, the value UbigUtil.transPixelByDip
        // returns for 200; if that were 600 on a 1920-pixel-tall screen, the area would be 1320
        // pixels tall and as wide as the screen.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                metrics.widthPixels, (metrics.heightPixels - wrapHeight));
        tempLayout.setLayoutParams(params);

        msgList = (ListView) this.findViewById(R.id.list);
        msgList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // 조건 1 : 스크롤 멈춤
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 조건 2 : 스크롤의 끝에 왔을때
                    if (hasMore) {
                        // 조건 3 : 현재 로딩(데이터 더보기)중이 아닐때
                        if (!loading) {
                            // 조건 4 : 마지막 페이지가 아닐때
                            if (!noMoreData) {
                                // All four checks must hold when scrolling stops; the midx of the
                                // last loaded row marks where the next page starts, and -1 is sent
                                // if that row has no midx.
                                MsgListAdapter adapter = (MsgListAdapter) msgList
                                        .getAdapter();
                                JSONObject msgInfo = adapter.getItem(adapter.getCount() - 1);

                                int lastMidx = msgInfo.optInt("midx", -1);
                                loadMore(lastMidx);
                            }
                        }
                    }
                }

            }

            // hasMore is true when the last visible row reaches the total; first 5 plus 6 visible
            // is 11, so with 11 rows it is true. An empty list always gives false, so no page
            // request can start before the first page has rows.
            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // 페이징 처리 :: 리스트의 마지막 인덱스가 전체 카운트일때
                hasMore = totalItemCount > 0
                        && (firstVisibleItem + visibleItemCount) >= totalItemCount;
            }
        });

        // The list gets an empty adapter before any request, so the casts to MsgListAdapter in the
        // scroll listener and appendMessages find one.
        JSONArray msgDatas = new JSONArray();
        MsgListAdapter adapter = new MsgListAdapter(context, msgDatas);
        msgList.setAdapter(adapter);

        // 처음으로 읽은 메세지리스트가져오기
        loadFirstPage();
    }

    /**
     * 처음으로 쪽지내용을 화면에 보여준다
     */
    private void loadFirstPage() {
        // The first request leaves loading untouched; no page request can overlap it while the
        // list is still empty, because hasMore needs at least one row.
        Call<JSONObject> call = RetrofitUtil.getRetrofit(context)
                .create(RetrofitService.class)
                .post("getFirstReportMsgDtInfo.json", buildFirstPageParams());
        RetrofitUtil.showProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());

                JSONObject body = response.body();
                if (body == null) {
                    Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject result = body.optJSONObject("result");
                    // A missing result object and a missing msg_dt_List both end in the no-data
                    // toast; an empty list shows nothing and adds no rows.
                    JSONArray msgDatas = result == null ? null : result.optJSONArray("msg_dt_List");
                    if (msgDatas == null) {
                        Toast.makeText(context, context.getString(R.string.error_server_no_data) + "[rAQGetInitReadMsgDt]", Toast.LENGTH_SHORT).show();
                    } else if (msgDatas.length() != 0) {
                        appendMessages(msgDatas);
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());

                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(context, context.getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The first page sends midx 0 and the reporter as opponent_ids, while later pages send the
     * last midx and no opponent_ids; dif_minute comes from PrefTime and is 0 when never stored.
     */
    private Map<String, Object> buildFirstPageParams() {
        Map<String, Object> params = new HashMap<>();

        String countryCode = StoreM.getString(context, "SU_COUNTRYCODES", "");

        params.put("report_no", reportInfo.optInt("report_no", -1));
        params.put("midx", 0);
        params.put("opponent_ids", reportInfo.optInt("reporter_ids", -1));
        params.put("country_code", countryCode);
        params.put("market", "google");
        params.put("dif_minute", PrefTime.getPreferences(context).getLong("DIFDEVICESERVERMINUTE", 0));

        return params;
    }

    /**
     * 데리고 있는 쪽지내용그룹을 아래로 내릴때에 새로운 쪽지를 더 가져온다.
     */
    private void loadMore(int midx) {
        // Called only from the scroll listener, with the midx of the last row already shown.
        Call<JSONObject> call = RetrofitUtil.getRetrofit(context)
                .create(RetrofitService.class)
                .post("getReportMsgDtList.json", buildPageParams(midx));
        RetrofitUtil.showProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());
        // Set until the answer comes, so stopping at the bottom again asks for no second copy of
        // this page.
        loading = true;

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());
                // Cleared on both response and failure, so a later stop at the end of the list can
                // request the page again after an error.
                loading = false;

                JSONObject body = response.body();
                if (body == null) {
                    Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                } else {
                    // Later pages come back as a top-level resultList, not inside a result object
                    // as on the first page.
                    JSONArray msgDatas = body.optJSONArray("resultList");
                    if (msgDatas == null) {
                        Toast.makeText(context, context.getString(R.string.error_server_no_data) + "[rAQGetReadMsgDt]", Toast.LENGTH_SHORT).show();
                    } else {
                        // An empty page marks the end: the toast is shown and noMoreData blocks
                        // every later request from this dialog.
                        if (msgDatas.length() == 0) {
                            Toast.makeText(context, context.getString(R.string.act_report_msg07), Toast.LENGTH_SHORT).show();
                            noMoreData = true;
                        } else {
                            appendMessages(msgDatas);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) aquery.id(R.id.pbMain).getView());
                loading = false;

                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(context, context.getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private Map<String, Object> buildPageParams(int lastMidx) {
        Map<String, Object> params = new HashMap<>();

        String countryCode = StoreM.getString(context, "SU_COUNTRYCODES", "");

        params.put("report_no", reportInfo.optInt("report_no", -1));
        params.put("midx", lastMidx);
        params.put("country_code", countryCode);
        params.put("market", "google");
        params.put("dif_minute", PrefTime.getPreferences(context).getLong("DIFDEVICESERVERMINUTE", 0));

        return params;
    }

    /**
     * 새로운 쪽지내용그룹을 화면에 보여준다.
     */
    private void appendMessages(JSONArray messages) {
        // New rows go after the existing ones, and notifyDataSetChanged redraws the list, which
        // also changes the total that onScroll compares against.
        MsgListAdapter adapter = (MsgListAdapter) msgList.getAdapter();
        adapter.addItems(messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over a JSONArray of message objects that grows through addItems; each row's side and
     * bubble depend on whether its to_ids equals the report's reported_ids.
     */
    public class MsgListAdapter extends BaseAdapter {
        private Context context = null;
        private JSONArray items = null;
        private int reportedIds = -1; // 신고회원

        AQuery aquery;

        public MsgListAdapter(Context context, JSONArray items) {
            this.context = context;
            // A null array is replaced by an empty one, so getCount starts at 0.
            this.items = (items == null) ? new JSONArray() : items;

            aquery = new AQuery(context);

            this.reportedIds = reportInfo.optInt("reported_ids", -1);
        }

        public void setItems(JSONArray items) {
            this.items = items;
        }

        /**
         * @return the items
         */
        public JSONArray getItems() {
            return items;
        }

        /**
         * new items 를 추가한다.
         */
        public void addItems(JSONArray newItems) {
            // Copies the new elements one by one onto the end of the held array, keeping their
            // order.
            for (int i = 0; i < newItems.length(); i++) {
                this.items.put(newItems.optJSONObject(i));
            }
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject returns null for an out-of-range position or a non-object value
            // instead of throwing.
            return items.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        class ViewHolder {
            public LinearLayout llRoot = null;
            public LinearLayout llContent = null;
            public LinearLayout llMsg = null;
            public TextView txtDate = null;
            public RelativeLayout rlPhoto = null;
            public ImageView ivPhoto = null;
            public TextView txtMsg = null;
        }

        // holder 생성
        private ViewHolder createHolder(View v) {
            ViewHolder holder = new ViewHolder();
            holder.llRoot = (LinearLayout) v.findViewById(R.id.llRoot);
            holder.llContent = (LinearLayout) v.findViewById(R.id.llContent);
            holder.llMsg = (LinearLayout) v.findViewById(R.id.llMsg);
            holder.txtDate = (TextView) v.findViewById(R.id.txtDate);
            holder.rlPhoto = (RelativeLayout) v.findViewById(R.id.rlPhoto);
            holder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
            holder.txtMsg = (TextView) v.findViewById(R.id.txtMsg);
            return holder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated and tagged with its holder; a recycled row reuses its tag, and
            // a row without a tag gets a fresh holder that is not stored on it.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dialog_msg_dt_list_part, parent, false);

                holder = createHolder(convertView);
                convertView.setTag(holder);
            } else {
                if (convertView.getTag() == null) {
                    holder = createHolder(convertView);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            }

            try {
                // items.get throws JSONException for an index it cannot read; the catch below then
                // returns the row with whatever was bound so far.
                JSONObject msgInfo = (JSONObject) items.get(position);
                // Missing ids default to -10, which differs from the -1 that reportedIds gets when
                // reported_ids is missing, so a row without to_ids does not match a report without
                // reported_ids and is drawn on the right.
                int toIds = msgInfo.optInt("to_ids", -10);
                int fromIds = msgInfo.optInt("from_ids", -10);
                final String msg = msgInfo.optString("msg", "");
                String dateTime = msgInfo.optString("c_date_time", "");

                holder.txtDate.setText(dateTime);

                // Rows are recycled, so the text view is shown, its link click cleared and the
                // photo area hidden before each bind. Otherwise a row that last showed a photo or a
                // link would keep it.
                holder.txtMsg.setVisibility(View.VISIBLE);
                holder.txtMsg.setOnClickListener(null);
                holder.rlPhoto.setVisibility(View.GONE);

                // 첨부파일이 존재하는가?
                if (!UbigUtil.isFunctionMsg(msg)) {
                    holder.txtMsg.setText(msg);
                } else {
                    // 첨부파일이 사진인가?
                    if (UbigUtil.isPhotoMsg(msg)) {
                        holder.txtMsg.setText("");
                        holder.txtMsg.setVisibility(View.GONE);
                        holder.rlPhoto.setVisibility(View.VISIBLE);

                        final String imageUrl = UbigUtil.getAttachImgUrlByMsg(msg);
                        // AQuery loads the image with memory caching on, file caching off, a
                        // target width of 100 and ic_no_picture as fallback, showing pbPhoto while
                        // it loads.
                        aquery.id(holder.ivPhoto).progress(R.id.pbPhoto).image(imageUrl, true,
                                false, 100, R.drawable.ic_no_picture);

                        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UbigUtil.overlapTouch()) {
                                    return;
                                }

                                Intent intent = new Intent();
                                intent.setClass(context,
                                        ImageZoomActivity.class);
                                intent.putExtra("url", imageUrl);
                                // SINGLE_TOP reuses an ImageZoomActivity already on top instead of
                                // stacking a second one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(intent);
                            }
                        });
                    }
                    // 첨부파일이 웹주소 URL인가?
                    else if (UbigUtil.isWebUrlMsg(msg)) {
                        SpannableStringBuilder sb = UbigUtil
                                .getWebUrlByMsg(msg);
                        holder.txtMsg.setText(sb);

                        // msgURL 이 존재할때
                        holder.txtMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UbigUtil.overlapTouch()) {
                                    return;
                                }

                                int startPosition = msg.indexOf("http");
                                int endPosition = msg.indexOf(
                                        "@-!# ",
                                        startPosition);
                                String url = msg.substring(startPosition,
                                        endPosition);
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                context.startActivity(intent);
                            }
                        });
                    }
                    // 다른 쪽지내용일경우
                    else {
                        holder.txtMsg.setText(msg);
                    }
                }

                // 받는 사람에 따라 정렬과 배경을 달리한다.
                if (reportedIds == toIds) {
                    // 신고자
                    holder.llContent.setGravity(Gravity.LEFT);
                    holder.txtMsg
                            .setBackgroundResource(R.drawable.bg_bubble_white);
                } else {
                    // 피신고자
                    holder.llContent.setGravity(Gravity.RIGHT);
                    holder.txtMsg.setBackgroundResource(R.drawable.bg_bubble_sky);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close icon is handled; any other view id is ignored.
        switch (v.getId()) {
            case R.id.ivClose:
                dialog.dismiss();
                break;

            default:
                break;
        }
    }
}
