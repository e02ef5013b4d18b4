/*
 * Shows a list of message conversations held in a JSONArray, one row per JSON object, in the
 * read_list_part layout. The adapter reads rows at their own position in getView, but getItem
 * returns the element one before the given position. removeItem and changeRead change the shared
 * array in place or replace it, then call notifyDataSetChanged so the list rebuilds its rows. The
 * row views are looked up once per inflated view and kept in a ViewHolder stored as the view's
 * tag.
 */
package com.pelvavio.rainbow.topg.activity.submain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadListAdapter extends BaseAdapter{

	private Context context = null;
	private JSONArray items = null;
	AQuery contextHelper;

	public ReadListAdapter(Context context, JSONArray items) {	
		this.context = context;
        // A null array becomes an empty one, so getCount and the loops start from zero length
        // instead of dereferencing null.
        this.items = items==null ? new JSONArray() : items;
        this.contextHelper = new AQuery(context);
	}

	@Override
	public int getCount() {
		return items.length();
	}

	/*
	 * 여기서 넘어오는 position 은 목록상의 위치이므로 items 에서는 position - 1 번째 항목을 가져온다.
	 * */
	@Override
	public JSONObject getItem(int position) {
        JSONObject obj = null;
        try {
            // For position 3 this reads index 2. If that index is missing or holds null, JSONArray
            // throws, the exception is logged, and null is returned.
            obj = (JSONObject) items.get(position - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setItems(JSONArray items) {
		// Swaps in the new array as it is given, with no null check and no refresh here.
		this.items = items;
	}

	public JSONArray getItems() {
		return items;
	}

    /**
     * Builds a new array and keeps every element whose msg_no differs from removeMsgNo. Elements
     * without msg_no default to "-1" and are always kept, so passing "-1" removes nothing.
     * Duplicates of a matching number are all dropped.
     */
    public void removeItem(String removeMsgNo) {
        JSONArray remainingArray = new JSONArray();

        for (int i=0; i < items.length(); i++) {
            JSONObject obj = items.optJSONObject(i);
            String msgNo = obj.optString("msg_no", "-1");
            // remove 하길 원하는 msgNo 와 다르면 추가한다.
            if ("-1".equals(msgNo) || !removeMsgNo.equals(msgNo)) {
                remainingArray.put(obj);
            }
        }

        this.items = remainingArray;

        notifyDataSetChanged();
    }

    public void changeRead(String msgNo) {
        try {
            for (int i = 0; i < items.length(); i++) { // read flag changing
                JSONObject obj = items.optJSONObject(i);
                String changedMsgNo = obj.optString("msg_no", "-1");

                // Entries without a msg_no are skipped. The loop stops at the first match, so only
                // one duplicate is marked read, and the list is refreshed even when nothing
                // matched.
                if (!"-1".equals(changedMsgNo)) {
                    if (msgNo.equals(changedMsgNo)) {
                        obj.put("read", true);
                        // The object was already changed in place, so writing it back at the same
                        // index only keeps the array slot pointing at it.
                        items.put(i, obj);
                        break;
                    }
                }
            }
            // items 에서 파라미터로 들어온 msgNo에 해당하는 msg의 read flag를 true 로 바꾼다.
            notifyDataSetChanged();

        } catch (JSONException e) { e.printStackTrace(); }
    }


    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtUser = (TextView) v.findViewById(R.id.txtUser);
        holder.txtDate = (TextView) v.findViewById(R.id.txtDate);
        holder.txtMsgForPhoto = (TextView) v.findViewById(R.id.txtMsgForPhoto);
        holder.txtMsg = (TextView) v.findViewById(R.id.txtMsg);
        holder.ivFlag = (ImageView) v.findViewById(R.id.ivFlag);
        return holder;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.read_list_part, parent, false);
            // 재사용 되는 뷰를 만들기 위해서는 ViewHolder 패턴이 도움이 된다.
            // 이제 ViewHolder 객체를 만들어서 뷰를 저장하고, 매번 새로운 뷰가 만들어질 때 생성한다.
            holder = createViewHolder(view);
            // 인플레이션한 뷰에 홀더를 저장한다.
            view.setTag(holder);
        } else {
            if(view.getTag() == null) {
                // A recycled view without a tag gets a fresh holder, but the holder is not stored
                // on the view, so its lookups repeat on each reuse.
                holder = createViewHolder(view);
            } else {
                holder =  (ViewHolder) view.getTag();
            }
        }

        try {
            JSONObject obj = (JSONObject) items.get(position);
            String favType = obj.optString("fav_type", "");
            int lastFromIds = obj.optInt("last_from_ids", -1);
            int opponentUserId = obj.optInt("opponent_ids", -1);
            int toUserId = obj.optInt("to_ids", -10);
            int fromUserId = obj.optInt("from_ids", -10);
            String msg = obj.optString("msg", "");
            int sendType = obj.optInt("send_type", 100);

            String userInfo = null;
            // A send_type of 500 labels the row with the manager string. When the key is missing
            // it defaults to 100, which takes the opponent-info path.
            if (sendType == 500) {
                // 관리자가 보낸 메시지
                userInfo = context.getString(R.string.topg_manager);
            } else {
                userInfo = UbigUtil.getOpponentInfoToShort(context, favType, opponentUserId, toUserId, obj.optInt("t_age", -1), obj.optInt("f_age", -1), obj.optString("t_local", ""), obj.optString("f_local", ""));
            }
            holder.txtUser.setText(userInfo);

            // 읽은 메시지는 날짜를, 읽지 않은 메시지는 읽지 않음을 표시함.
            boolean read = obj.optBoolean("read", false);
            if (read) { // read 가 true, 즉 읽은것
                String gmtDateTime = obj.optString("gl_c_date_time", "");
                holder.txtDate.setText(gmtDateTime);
                holder.txtDate.setTextColor(UbigUtil.getColor(context, R.color.material_grey_500));
            } else { // 읽기 않은것
                holder.txtDate.setText(context.getString(R.string.unread));
                holder.txtDate.setTextColor(UbigUtil.getColor(context, R.color.colorPrimaryDark));
            }

            boolean isPhotoMsg = UbigUtil.isPhotoMsg(msg);
            if (!isPhotoMsg) { // 포토 메시지 아님.
                holder.txtMsg.setVisibility(View.VISIBLE);
                holder.txtMsgForPhoto.setVisibility(View.GONE);
                holder.txtMsg.setText(msg);
            } else { // 포토 메시지임.
                // Clearing the text before hiding it keeps a recycled row from carrying over an
                // old message.
                holder.txtMsg.setText("");
                holder.txtMsg.setVisibility(View.GONE);
                holder.txtMsgForPhoto.setVisibility(View.VISIBLE);
            }

            boolean tDel = obj.optBoolean("t_del", false);
            // A set t_del always shows the delete arrow. Otherwise the receive arrow shows when
            // the last sender equals the opponent, else the send arrow. If both ids are missing,
            // both default to -1, compare equal and give the receive arrow.
            if (lastFromIds == opponentUserId && !tDel) {
                holder.ivFlag.setImageResource(R.drawable.ic_arrow_receive);
            } else if (lastFromIds == opponentUserId && tDel) {
                holder.ivFlag.setImageResource(R.drawable.ic_arrow_delete);
            } else if (lastFromIds != opponentUserId && !tDel) {
                holder.ivFlag.setImageResource(R.drawable.ic_arrow_send);
            } else if (lastFromIds != opponentUserId && tDel) {
                holder.ivFlag.setImageResource(R.drawable.ic_arrow_delete);
            }
        } catch (JSONException e) { e.printStackTrace(); }
		return view;
	}

    // ViewHolder 패턴을 사용하기 위한 클래스 이름이 ViewHolder
    // 뷰를 객체에 저장하기 위한 클래스
    class ViewHolder {
        /**
         * These fields are filled once by createViewHolder and reused on every bind, which avoids
         * repeated findViewById calls.
         */
        public TextView txtUser = null;
        public TextView txtDate = null;
        public TextView txtMsgForPhoto = null;
        public TextView txtMsg = null;
        public ImageView ivFlag = null;
    }
}
