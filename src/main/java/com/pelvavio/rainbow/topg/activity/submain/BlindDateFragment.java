/*
 * Shows a list of other users' profile rows (photo, local and age, fav type) and lets the user
 * open a send dialog for a row or report it. The rows come from the server or from the local
 * DBUtil store, depending on GTimeUtil.moreThanDay applied to the stored last-load time.
 * onCreateView either starts that first load or rebuilds the list from the adapter still held in
 * the fragment field. loadBlindDateList saves each server row to the database and appends it, and
 * BlindDateListAdapter renders rows from one shared JSONArray. The send-dialog callback and a
 * successful report change that array or replace it, then call notifyDataSetChanged. Each server
 * callback returns early once the fragment is detached.
 */
package com.pelvavio.rainbow.topg.activity.submain;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.SubMainActivity;
import com.pelvavio.rainbow.topg.com.component.OnDialogReceiveListener;
import com.pelvavio.rainbow.topg.com.dialog.BlindDateSendDialog;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.DBUtil;
import com.pelvavio.rainbow.topg.util.GTimeUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlindDateFragment extends Fragment implements View.OnClickListener {

    private SubMainActivity activity;
    private LinearLayout   emptyView;
    private AQuery            viewHelper;
    private ViewGroup      rootView;

    boolean                hasPendingFlag = false;
    /**
     * Color resource ids filled in onCreateView. getView picks one per row by position modulo the
     * list size, so rows cycle through the five colors.
     */
    private ArrayList<Integer>      backgroundColors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UbigUtil.checkSys(getActivity());

        rootView = (ViewGroup) inflater.inflate(R.layout.f_blind_date, container, false);
        // The host must be a SubMainActivity or this cast fails. The field is used at the end of
        // this method to set the title.
        activity = (SubMainActivity) getActivity();
        // AQuery bound to rootView. It finds the progress bar for the server calls, and getView
        // recycles it per row to load images.
        viewHelper = new AQuery(getActivity(), rootView);

        backgroundColors = new ArrayList<Integer>();
        backgroundColors.add(R.color.img_bg_01);
        backgroundColors.add(R.color.img_bg_02);
        backgroundColors.add(R.color.img_bg_03);
        backgroundColors.add(R.color.img_bg_04);
        backgroundColors.add(R.color.img_bg_05);

        listView = (ListView) rootView.findViewById(R.id.lvPreMegaphone);
        emptyView = (LinearLayout) rootView.findViewById(R.id.llEmpty);
        // Click positions count the header as position 0, which is why getItem subtracts one. The
        // header is added as not selectable, so taps on it are not delivered here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Acts only when UbigUtil.overlapTouch returns false. A row whose send_msg is 1,
                // as set by the send-dialog callback, only shows an info dialog; any other row
                // opens the send dialog.
                if (UbigUtil.overlapTouch() == false) {
                    JSONObject item = getAdapter().getItem(position);
                    if (item.optInt("send_msg", 0) == 1) {
                        UbigUtil.infoDialog(getActivity(), getString(R.string.send_msg), getString(R.string.blind_date_msg01));
                    } else {
                        sendMsg(getActivity(), item);
                    }
                }
            }
        });

        // The header text uses the count stored under SL_BLINDDATECOUNTI, or 5 when nothing is
        // stored. buildBlindDateParams reads the same key with a default of 10.
        int blindDateCnt = StoreM.getInt(getActivity(), "SL_BLINDDATECOUNTI", 5);
        ((TextView) rootView.findViewById(R.id.txtHeardTitle)).setText(getString(R.string.blind_date_msg03, blindDateCnt));

        // The header goes in before initAdapter sets the adapter below, which older platform
        // versions require. Passing false keeps it unselectable, so it takes no clicks.
        LinearLayout headerLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_header_item, null);
        listView.addHeaderView(headerLayout, null, false);

        // The adapter field survives when this fragment instance gets a new view, so null means
        // the first creation. It starts with an empty adapter, then fills it from the server or
        // the database.
        if (adapter == null) {
            initAdapter(new JSONArray());

            // With no stored time, the default -1L is used as the time in millis. When moreThanDay
            // holds between that time and now, the cached rows are deleted and a fresh list is
            // fetched. Otherwise the rows saved by the last fetch are shown, or the empty view if
            // there are none.
            if (GTimeUtil.moreThanDay(GTimeUtil.getCalendarByTimeInMillis(StoreM.getLong(getActivity(), "SBD_LASTAPPLYTIMEL", -1L)), GTimeUtil.getCurCalendar())) {
                DBUtil.deleteBlindDate(getActivity());
                loadBlindDateList();
            } else {
                JSONArray blindDates = DBUtil.getBlindDate(getActivity());
                if (blindDates.length() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    appendBlindDates(blindDates);
                }
            }
        } else {
            // Rebuild case: a new adapter over the same JSONArray is attached to the new ListView,
            // which is then set to the position read here.
            int position = listView.getFirstVisiblePosition();
            JSONArray items = adapter.getItems();
            if (items == null) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                if (items.length() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    initAdapter(adapter.getItems());
                    listView.setSelection(position);
                }
            }
        }

        activity.setTitleText(getString(R.string.blind_date));
        return rootView;
    }

    /**
     * Set to true when the list request starts. It is cleared on failure, on a missing resultList
     * and at the end of a normal response.
     */
    boolean isLoading = false;

    private void loadBlindDateList() {
        Map<String, Object> params = buildBlindDateParams();

        // Posts the buildBlindDateParams map to getBlindDateList.json. The callback runs later and
        // may arrive after this fragment has left its activity.
        Call<JSONObject> call = RetrofitUtil.getRetrofit(getActivity()).create(RetrofitService.class).post("getBlindDateList.json", params);
        RetrofitUtil.showProgressBar((ProgressBar) viewHelper.id(R.id.pbMain).getView());
        isLoading = true;

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // With no activity or when not added, getString and the views cannot be used, so
                // the response is dropped.
                if (getActivity() == null) {
                    return;
                }
                if (isAdded()== false) {
                    return;
                }

                RetrofitUtil.hideProgressBar((ProgressBar) viewHelper.id(R.id.pbMain).getView());

                JSONObject jRoot = response.body();

                if (jRoot == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Rows are expected under resultList. A missing key shows an error toast tagged
                // with a marker string and ends loading.
                JSONArray resultList = jRoot.optJSONArray("resultList");
                if (resultList == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_no_data) + "[rAQGetProfileAlbums]", Toast.LENGTH_SHORT).show();
                    isLoading = false;
                    return;
                }

                if (resultList.length() != 0) {
                    for (int i = 0; i < resultList.length(); i++) {
                        JSONObject jMsg = resultList.optJSONObject(i);

                        // Each row is saved locally, with missing fields stored as empty strings
                        // or age -1. A later onCreateView can then show it without a request while
                        // moreThanDay does not hold.
                        DBUtil.insertBlindDate(getActivity()
                                , jMsg.optString("ids", "")
                                , jMsg.optString("photo", "")
                                , jMsg.optInt("age", -1)
                                , jMsg.optString("local", "")
                                , jMsg.optString("fav_type", "")
                                , jMsg.optString("market", "")
                                , jMsg.optString("sex", "")
                        );
                    }
                    // The time is stored only after a non-empty result. An empty answer keeps the
                    // old time, so the next view creation decides again from it.
                    StoreM.putLong(getActivity(), "SBD_LASTAPPLYTIMEL", GTimeUtil.getCurTimeInMillis());
                    appendBlindDates(resultList);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }//if-else

                isLoading = false;
            }//onResponse

            // Network failures only hide the progress bar, log the reason and show a toast. The
            // list is left as it was.
            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                if (isAdded()== false) {
                    return;
                }
                RetrofitUtil.hideProgressBar((ProgressBar) viewHelper.id(R.id.pbMain).getView());
                isLoading = false;
                CLog.d("network error reason:" + t.getMessage());

                Toast.makeText(getActivity(), getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The request body holds the user id from StoreIDS (-1 if none), the stored country code
     * (empty if none) and cnt, which is 10 when SL_BLINDDATECOUNTI is unset.
     */
    private Map<String, Object> buildBlindDateParams() {
        Map<String, Object> params = new HashMap<String, Object>();

        String countryCode = StoreM.getString(getActivity(), "SU_COUNTRYCODES", "");
        int ids = StoreIDS.get(getActivity(), -1);
        int prefBlindCnt = StoreM.getInt(getActivity(), "SL_BLINDDATECOUNTI", 10);

        params.put("ids", ids);
        params.put("country_code", countryCode);
        params.put("cnt", prefBlindCnt);

        return params;
    }

    /**
     * The new adapter keeps a reference to rows itself. In the rebuild case it therefore shares
     * the old adapter's JSONArray.
     */
    private void initAdapter(JSONArray rows) {
        adapter = new BlindDateListAdapter(getActivity(), rows);
        listView.setAdapter(adapter);
    }

    /**
     * Rows are added after the existing ones. A new footer view is added on every call, as not
     * selectable like the header, so a tap on it never reaches getItem.
     */
    private void appendBlindDates(JSONArray rows) {
        // This local variable shadows the field. getAdapter fills the field from the list when it
        // is null.
        BlindDateListAdapter adapter = getAdapter();
        adapter.addItems(rows);
        adapter.notifyDataSetChanged();

        LinearLayout footLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer, null);
        listView.addFooterView(footLayout, null, false);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }//onClick()

    private ListView             listView;
    /**
     * Public and kept across view recreations. onCreateView checks it to choose between a first
     * load and a rebuild.
     */
    public BlindDateListAdapter adapter;

    /**
     * Returns the field, taking it from the ListView's adapter when the field is null.
     */
    private BlindDateListAdapter getAdapter() {
        if (adapter == null) {
            adapter = (BlindDateListAdapter) listView.getAdapter();
        }
        return adapter;
    }

    /**
     * Only forwards to createMegaPhoneReplyDialog with the same context and row.
     */
    public void sendMsg(Context context, JSONObject item) {
        createMegaPhoneReplyDialog(context, item);
        return;
    }

    /**
     * The dialog calls back with the ids of the messaged user. The data must be an Integer, since
     * it is cast and unboxed to int.
     */
    public void createMegaPhoneReplyDialog(final Context context, final JSONObject item) {
        BlindDateSendDialog dialog = new BlindDateSendDialog(context, item, new OnDialogReceiveListener() {
            @Override
            public void receive(Object data) {
                int blindDateIds = (int) data;

                if (adapter != null) {
                    JSONArray items = adapter.getItems();
                    // Every row whose ids matches gets send_msg set to 1 on the adapter's own
                    // JSONObject, so a later tap shows the info dialog instead. The local database
                    // is not changed here.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (blindDateIds == item.optInt("ids", -1)) {
                            try {
                                item.put("send_msg", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CLog.d("----send_msg 변경 됨");
                        }
                    }//for
                    adapter.notifyDataSetChanged();
                }//if
            }//receive
        });

        dialog.show();
        return;
    }

    /**
     * Adapter over one JSONArray of row objects. getView receives positions that exclude the list
     * header, while getItem is given click positions that include it.
     */
    public class BlindDateListAdapter extends BaseAdapter {
        private Context context = null;
        private JSONArray items = null;

        public  BlindDateListAdapter(Context context,JSONArray items) {
            this.context=context;
            // A null array becomes an empty one, so getCount and addItems always have an array to
            // work on.
            if (items == null) {
                items = new JSONArray();
            }
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length();
        }//getCount()

        @Override
        public JSONObject getItem(int position) {
            // Click position 1 maps to row 0. Position 0, or one past the last row, makes
            // JSONArray.get throw JSONException, which is printed, and null is returned.
            JSONObject item = null;
            try {
                item = (JSONObject) items.get(position - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }//getItem()

        @Override
        public long getItemId(int position) {
            return position;
        }//getItemId()

        /**
         * Replaces the array reference only; the caller must call notifyDataSetChanged.
         */
        public void setItems(JSONArray items){
            this.items = items;
        }

        /**
         * Returns the live array, so any change a caller makes to its objects changes what the
         * list shows.
         */
        public JSONArray getItems(){
            return this.items;
        }

        /**
         * Appends each entry after the existing rows, in order.
         */
        public void addItems(JSONArray items){
            for (int i = 0; i < items.length(); i++) {
                this.items.put(items.optJSONObject(i));
            }//for
        }

        // BaseAdapter ViewHolder
        class ViewHolder {
            public TextView txtUserInfo = null;
            public TextView txtFavType = null;
            public ImageView ivPhoto = null;
            public LinearLayout llReport = null;
        }//ViewHolder

        private ViewHolder createViewHolder(View v) {
            ViewHolder holder = new ViewHolder();
            holder.txtUserInfo = (TextView) v.findViewById(R.id.txtUserInfo);
            holder.txtFavType = (TextView) v.findViewById(R.id.txtFavType);
            holder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
            holder.llReport = (LinearLayout) v.findViewById(R.id.llReport);
            return holder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;

            // A new view gets a holder stored in its tag. A recycled view with no tag gets a fresh
            // holder, which is not stored.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.blind_date_list_part, parent, false);
                holder = createViewHolder(view);
                view.setTag(holder);

            } else {
                if (view.getTag() == null) {
                    holder = createViewHolder(view);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
            }

            try {
                // Here position already excludes the header, so it indexes items directly.
                JSONObject item = (JSONObject) items.get(position);
                final int blindDateIds = item.optInt("ids", -1);

                String photoUrl = UbigUtil.getProfileImgUrlByMsg(item.optString("photo", ""));

                // A row with local X and age 27 shows [X/27]; missing fields show as empty text
                // and -1.
                holder.txtUserInfo.setText("[" + item.optString("local", "") + "/" + item.optInt("age", -1) + "]");
                holder.txtFavType.setText(getString(R.string.fav_paper) + ":" + UbigUtil.getFavTypeStr(context, item.optString("fav_type", "")));

                AQuery ctxHelper = viewHelper.recycle(view);

                // 인덱스를 색깔 개수로 나눈 나머지 위치의 색깔을 쓴다.
                int colorIndex = position;
                // With five colors, position 7 gives 7 % 5 = 2, the third color. Positions below
                // five use their own index, which the modulo would also give.
                if(position >= backgroundColors.size()){
                    colorIndex = position % backgroundColors.size();
                }

                view.setBackgroundResource(backgroundColors.get(colorIndex));

                // When AQuery's shouldDelay returns true for this position and URL, the photo gets
                // the row's background drawable and no download starts.
                if (ctxHelper.shouldDelay(position, view, parent, photoUrl)) {
                    AQuery imgLayoutHelper = ctxHelper.id(holder.ivPhoto);

                    imgLayoutHelper.image(view.getBackground());

                } else {
                    // Otherwise the photo is requested at the full screen width in pixels, with
                    // file and memory caching, no fallback image, ratio 0 and round 15.
                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int photoSize = dm.widthPixels;

                    ImageOptions options = new ImageOptions();
                    options.fileCache = true;
                    options.memCache = true;
                    options.fallback = 0;
                    options.ratio = 0.0F;

                    options.targetWidth = photoSize;
                    options.round = 15;

                    AQuery imgLayoutHelper = ctxHelper.id(R.id.ivPhoto);
                    imgLayoutHelper.image(photoUrl, options);

                }

                // 회원 신고 하기.
                holder.llReport.setOnClickListener(new View.OnClickListener() {
                    // The listener is set again on every bind, so a recycled view reports the ids
                    // of the row it now shows.
                    @Override
                    public void onClick(View v) {
                        showReportDialog(blindDateIds);
                    }//onClick()
                });
            } catch (JSONException e1) {
                e1.printStackTrace();
            }//try-catch

            return view;
        }//getView()
    }//BlindDateListAdapter

    /**
     * 신고하기
     */
    private void showReportDialog(final int blindDateId) {
        // Builds a report dialog around a single-line field limited to 50 characters. Long-press
        // is disabled and the field is passed to UbigUtil.blockEditMenu.
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.UbigBaseDialogAlertStyle);
        alert.setTitle(getString(R.string.report));

        final EditText editText = new EditText(getActivity());
        editText.setHint(getString(R.string.write_report_reason));
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        editText.setSingleLine();
        editText.setMaxLines(1);
        editText.setLongClickable(false);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        UbigUtil.blockEditMenu(editText);

        final TextInputLayout inputLayout = new TextInputLayout(getActivity());
        inputLayout.addView(editText);
        inputLayout.setPadding(UbigUtil.transPixelByDip(getActivity(), 10), UbigUtil.transPixelByDip(getActivity(), 10), UbigUtil.transPixelByDip(getActivity(), 10), 0);
        // Error display is enabled so an empty submit can put a message under the field.
        inputLayout.setErrorEnabled(true);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing any character clears the error left by an empty submit.
                if (s.length() > 0) {
                    inputLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        alert.setView(inputLayout);

        // This listener does nothing; it only makes the builder create the button. The real
        // handler is set after show, because builder buttons dismiss the dialog on every click.
        alert.setPositiveButton(getString(R.string.report), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //Canceled.
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.show();

        // getButton returns the button only once the dialog is shown. This handler leaves the
        // dialog open on empty input so the error stays visible.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only an exactly empty field is rejected; text made only of spaces is sent.
                if ("".equals(editText.getText().toString())) {
                    inputLayout.setError(getString(R.string.error_field_must_not_be_empty));
                } else {
                    // Strips line separators using the system separator as a regular expression.
                    String content = editText.getText().toString().replaceAll(System.getProperty("line.separator"), "");

                    reportBlindDate(blindDateId, content);
                    dialog.dismiss();
                }

            }
        });
    }

    /**
     * Posts the report to reportBlindDate.json. On success it removes the reported user from the
     * database and from the list.
     */
    private void reportBlindDate(final int blindDateId, String content) {
        Map<String, Object> params = buildReportParams(blindDateId, content);
        Call<JSONObject> call = RetrofitUtil.getRetrofit(getActivity()).create(RetrofitService.class).post("reportBlindDate.json", params);

        RetrofitUtil.showProgressBar((ProgressBar) viewHelper.id(R.id.pbMain).getView());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (getActivity() == null) {
                    return;
                }
                if (isAdded()== false) {
                    return;
                }

                RetrofitUtil.hideProgressBar((ProgressBar) viewHelper.id(R.id.pbMain).getView());

                JSONObject jRoot = response.body();
                if (jRoot == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The outcome is read from result. SUCCESS false with ResultMsg duplication shows
                // a toast; any other failure message shows nothing.
                JSONObject result = jRoot.optJSONObject("result");
                if (result == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_server_no_data) + "[rAQReportBlindDate]", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (result.optBoolean("SUCCESS", false) == false) {
                    String resultMsg = result.optString("ResultMsg", "");
                    if ("duplication".equals(resultMsg)) {
                        Toast.makeText(getActivity(), getString(R.string.report_duplicate_msg), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The row removed is the one named by the server's data.ids, not blindDateId.
                    // It is deleted from the local database and filtered out of the adapter.
                    JSONObject data = result.optJSONObject("data");
                    int ids = data.optInt("ids", -1);
                    DBUtil.delBlindDateForSendMsg(getActivity(), ids);

                    if (adapter != null) {
                        JSONArray items = adapter.getItems();
                        // A new array with the other rows replaces the adapter's array, so the old
                        // array itself is left unchanged.
                        JSONArray checkItems = new JSONArray();

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (ids != item.optInt("ids", -1)) {
                                checkItems.put(item);
                            }
                        }


                        if (checkItems.length() == 0) {
                            // 배열 사이즈를 체크해서 송신 메시지 리스트가 없을경우 빈값을 보여줌
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        adapter.setItems(checkItems);
                        adapter.notifyDataSetChanged();
                    }

                    Toast.makeText(getActivity(), getString(R.string.report_msg), Toast.LENGTH_LONG).show();
                }//if-else
            }//onResponse()

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                if (isAdded()== false) {
                    return;
                }
                RetrofitUtil.hideProgressBar((ProgressBar) viewHelper.id(R.id.pbMain).getView());
                CLog.d("network error reason:" + t.getMessage());

                Toast.makeText(getActivity(), getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }//onFailure()
        });//call.enqueue()
    }//reportBlindDate()


    /**
     * Sends the user id from StoreIDS (-1 if none) as reporter, the stored country code, the
     * reported ids and the stripped reason text.
     */
    private Map<String, Object> buildReportParams(int blindDateId, String content) {
        Map<String, Object> params = new HashMap<String, Object>();

        int reporterIds = StoreIDS.get(getActivity(), -1);
        String countryCode = StoreM.getString(getActivity(), "SU_COUNTRYCODES", "");

        params.put("reporter_ids", reporterIds);
        params.put("country_code", countryCode);
        params.put("reported_ids", blindDateId);
        params.put("reason", content);

        return params;
    } //buildReportParams()


}
