/*
 * Fetches the user's megaphone list from the server and shows it in a list view, with a refresh
 * button in the options menu. onCreate runs the base-class setup and, only when that succeeds,
 * looks up the AQuery helper and the list view and calls loadList. The refresh item calls loadList
 * again. loadList posts the map from buildParams asynchronously and shows the progress bar until a
 * callback arrives. On a usable "resultList" array it hands the array to showList, which installs
 * a new MyMegaphoneListAdapter; the adapter renders each JSON object into a recycled row through a
 * ViewHolder.
 */
package com.pelvavio.rainbow.topg.activity.more;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.PrefTime;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMegaphoneActivity extends UbigCustomAppCompatActivity {
    /**
     * Holds the activity itself, so the anonymous callbacks and the adapter can use it without
     * qualifying this.
     */
    private Context context = this;
    private com.androidquery.AQuery aq;
    private ListView listView;
    private MyMegaphoneListAdapter adapter;

    /*MenuItem*/
    protected final int menuGroupId = 1;
    protected final int menuOrder = 0;
    /**
     * refreshId and menuGroupId must match what onCreateOptionsMenu passes to menu.add. refreshId
     * must also stay a compile-time constant, because it is used as a case label in
     * onOptionsItemSelected.
     */
    protected final int refreshId = 100;

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.add(menuGroupId, refreshId, menuOrder, getString(R.string.refresh)).setIcon(R.drawable.ic_action_reflash);

        // Before API 11, MenuItem.setShowAsAction does not exist, so the support MenuItemCompat is
        // used. Newer devices always show the icon and its text in the action bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up/home button closes the screen and returns at once, so it never reaches the group
        // check below.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        // After the refresh item reloads the list, control still falls through to the superclass
        // so it can also see the item.
        if (item.getGroupId() == menuGroupId) {
            switch (item.getItemId()) {
                case refreshId:
                    loadList();
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // When the base-class setup returns false, the activity finishes before any view lookups,
        // so aq and listView stay null.
        if (!super.onCustomCreate(savedInstanceState,this, R.layout.act_my_megaphone,R.color.colorPrimary,getString(R.string.my_megaphone),true)) {
            finish();
        } else {
            aq = new com.androidquery.AQuery(this);

            listView = (ListView) findViewById(R.id.list);

            loadList();
        }
    }

    private void loadList() {
        // The request is built and the progress bar shown before enqueueing. The result arrives
        // later in a callback instead of blocking onCreate.
        retrofit2.Call<JSONObject> call = RetrofitUtil.getRetrofit(context).create(RetrofitService.class).post("getMyMegaphoneList.json", buildParams());
        RetrofitUtil.showProgressBar((ProgressBar) aq.id(R.id.pbMain).getView());

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(retrofit2.Call<JSONObject> call, Response<JSONObject> response) {
                // The progress bar is hidden first, so it disappears on every response path,
                // including the error toasts.
                RetrofitUtil.hideProgressBar((ProgressBar) aq.id(R.id.pbMain).getView());

                JSONObject jsonObject = response.body();

                // Retrofit gives a null body for a non-2xx status as well as for an empty body.
                // The "[Code=101]" suffix marks this case in the toast.
                if (jsonObject == null) {
                    Toast.makeText(context, getString(R.string.aquery_util_error)+"[Code=101]", Toast.LENGTH_SHORT).show();
                } else {
                    JSONArray listArray = jsonObject.optJSONArray("resultList");

                    // A missing "resultList" key leaves whatever list was shown before. An empty
                    // array still goes to showList, so an old list is cleared while the no-data
                    // text is visible.
                    if (listArray == null) {
                        Toast.makeText(context, getString(R.string.error_server_no_data)+"[rAQGetMyMegaphoneList]", Toast.LENGTH_SHORT).show();
                    } else if(listArray.length() == 0) {
                        aq.id(R.id.txtNonData).visible();
                        showList(listArray);
                    } else {
                        aq.id(R.id.txtNonData).gone();
                        showList(listArray);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) aq.id(R.id.pbMain).getView());
                CLog.d("network error reason:"+t.getMessage());
                Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private Map<String, Object> buildParams() {
        Map<String, Object> params = new HashMap<String, Object>();

        // -1 is the default when StoreIDS has nothing stored; it is sent to the server as is.
        int ids = StoreIDS.get(context,-1);

        params.put("ids", ids);
        params.put("market", "google");
        // Sent as a long read from PrefTime, or 0 when it was never stored.
        params.put("dif_minute", PrefTime.getPreferences(context).getLong("DIFDEVICESERVERMINUTE", 0));

        return params;
    }

    /**
     * Each load builds a fresh adapter instead of calling setItems, so the ListView redraws all
     * rows without needing notifyDataSetChanged.
     */
    private void showList(JSONArray listArray) {

        adapter = new MyMegaphoneListAdapter(context, listArray);
        listView.setAdapter(adapter);
    }

    /**
     * Backs the rows with a JSONArray. A row position is the array index, and the item id is
     * simply that position.
     */
    public class MyMegaphoneListAdapter extends BaseAdapter {
        private Context context = null;
        private JSONArray items = null;
        com.androidquery.AQuery aq;

        public MyMegaphoneListAdapter(Context context, JSONArray newItems) {
            this.context = context;
            // A null array becomes an empty one, so getCount returns 0 instead of throwing.
            this.items = (newItems == null ? new JSONArray() : newItems);
            aq = new com.androidquery.AQuery(context);
        }

        public void setItems(JSONArray items) {
            // Does not notify the list view; the caller must call notifyDataSetChanged after
            // swapping items.
            this.items = items;
        }

        public JSONArray getItems() {
            return this.items;
        }

        public int getCount() {
            return items.length();
        }

        public JSONObject getItem(int position) {
            // Returns null instead of throwing when the index is out of range or the entry is not
            // an object.
            return items.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        private ViewHolder buildHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
            holder.viewBottom = convertView.findViewById(R.id.viewBottom);
            return holder;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row is inflated with parent so it gets layout params, but it is not attached
            // (false), because ListView attaches rows itself. A recycled view without a tag gets a
            // fresh holder that is not stored on it.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.my_megaphone_list_part, parent, false);
                holder = buildHolder(convertView);
                convertView.setTag(holder);
            } else {
                if (convertView.getTag() == null) {
                    holder = buildHolder(convertView);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            }

            try {
                // items.get throws JSONException for an index out of range; that is caught below
                // and the row is returned unfilled.
                JSONObject item = (JSONObject) items.get(position);

                holder.txtDate.setText(item.optString("gl_c_date_time", ""));

                holder.txtContent.setText(item.optString("content", ""));

                String strStatus = "";
                // Approval "C" takes precedence over admin_modify. When neither applies, the
                // status text is empty.
                if ("C".equals(item.optString("approval", ""))) {
                    strStatus = getString(R.string.act_my_megaphone_msg02);
                    holder.txtStatus.setTextColor(UbigUtil.getColor(context, R.color.colorAccent));
                } else if (item.optBoolean("admin_modify", false)) {
                    strStatus = getString(R.string.act_my_megaphone_msg03);
                    holder.txtStatus.setTextColor(UbigUtil.getColor(context, R.color.colorAccent));
                }

                holder.txtStatus.setText(strStatus);

                // Only the last row shows viewBottom. With 5 items, position 4 gives 4 + 1 == 5,
                // so it is visible. Both branches are needed because recycled rows keep their old
                // visibility.
                if (items.length() == position + 1) {
                    holder.viewBottom.setVisibility(View.VISIBLE);
                } else {
                    holder.viewBottom.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Caches the row's child views, so findViewById runs once per inflated row instead of on
         * every bind.
         */
        class ViewHolder {
            public TextView txtDate = null;
            public TextView txtContent = null;
            public TextView txtStatus = null;
            public View viewBottom = null;
        }

    }
}
