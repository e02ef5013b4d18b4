package com.pelvavio.rainbow.topg.activity.read;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.activity.com.ImageZoomActivity;
import com.pelvavio.rainbow.topg.framework.ViewHolder;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 채팅 리스트 어댑터 Class
 */
public class ReadDetailListAdapter extends BaseAdapter {

    /**
     * Filled once per inflated row and reused through the view tag on recycled rows.
     */
    class ViewGeHolder extends ViewHolder {
        public LinearLayout llRoot = null;

        public LinearLayout llContent = null;
        public LinearLayout llMsg = null;
        public TextView txtDate = null;

        public RelativeLayout rlPhoto = null;
        public ImageView ivPhoto = null;

        public TextView txtMsg = null;

        public LinearLayout llInfo = null;
        public TextView txtInfo = null;
    }

    private Context context = null;
    private JSONArray items = null;
    /**
     * Compared with each message's to_ids to choose the bubble side.
     */
    private int userId = -1;
    private int roomType;

    private AQuery imageLoader;

    public ReadDetailListAdapter(Context context, int roomType, JSONArray items, int userId) {
        this.context = context;

        // A null list becomes an empty array so getCount and getView never dereference null.
        if(items == null) {
            items = new JSONArray();
        }

        this.roomType = roomType;

        this.items = items;

        this.imageLoader = new AQuery(context);

        this.userId = userId;
    }

    @Override
    public int getCount() {
        return this.items.length();
    }						// Adapter에 사용되는 데이터의 개수를 리턴.

    @Override
    public JSONObject getItem(int position) {
        JSONObject data = null;

        try {
            // An index outside the array raises JSONException, which is caught here, so null is
            // returned instead.
            data = (JSONObject) this.items.get(position) ;
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return data;
    }						// position에 위치한 데이터를 리턴.

    public void removeAll() {
        this.items = new JSONArray();
        this.notifyDataSetChanged();
    }						// items에서 모든 데이터를 삭제하고 데이터셋의 변경을 UI에 알려줌.

    /**
     * Incoming items go first and existing ones after, e.g. existing [c,d] plus new [a,b] gives
     * [a,b,c,d]. No change notification is sent, so the caller must send it.
     */
    public void addItemsOrderReverse(JSONArray items) {
        JSONArray newItems = new JSONArray();

        // 전달받은 아이템 리스트를 먼저 추가함
        for(int i = 0; i < items.length(); i++) {
            newItems.put(items.optJSONObject(i));
        }

        // 이전에 가져왔던 메시지를  새로 추가된 메시지 아래에 붙임
        for(int i = 0; i < this.items.length(); i++) {
            newItems.put(this.items.optJSONObject(i));
        }

        this.items = newItems;
    }

    public void addItem(JSONObject item) {
        // Appends at the end and, like addItemsOrderReverse, does not notify the list.
        this.items.put(item);
    }						// items에 아이템을 추가

    public JSONArray getItems() {
        return this.items;
    }

    @Override
    public long getItemId(int position) {
        // An empty list yields -1; otherwise the id is just the position.
        if(this.items.length() < 1) {
            return -1;
        } else {
            return position;
        }
    }						// 현재는 position값 그대로 리턴

    //리스트의 아이템 정보를 담을 뷰 홀더 객체를 생성합니다.
    private ViewGeHolder createViewHolder(View convertView){
        ViewGeHolder viewHolder = new ViewGeHolder();

        // 메인 레이아웃
        viewHolder.llRoot = (LinearLayout) convertView.findViewById(R.id.llRoot);

        // 채팅 표시영역
        viewHolder.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);

        // 텍스트 채팅 담는 레이아웃 (채팅 버블 포함)
        viewHolder.llMsg = (LinearLayout) convertView.findViewById(R.id.llMsg);

        // 채팅 전송시간
        viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);

        // 채팅 사진 영역
        viewHolder.rlPhoto = (RelativeLayout) convertView.findViewById(R.id.rlPhoto);
        viewHolder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);

        // 텍스트 채팅
        viewHolder.txtMsg = (TextView) convertView.findViewById(R.id.txtMsg);

        // 정보성 메시지
        viewHolder.llInfo = (LinearLayout) convertView.findViewById(R.id.llInfo);
        viewHolder.txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);

        return viewHolder;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewGeHolder viewHolder;

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // read_detial_list_part.xml 안에 있는 View들을 인플레이션 시킨다.
            convertView = inflater.inflate(R.layout.read_detial_list_part, parent, false);

            viewHolder = createViewHolder(convertView);

            // View에 ViewHolder 객체를 저장
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewGeHolder) convertView.getTag();
        }

        final JSONObject item = this.items.optJSONObject(position);

        LinearLayout llContent = (LinearLayout) convertView.findViewById(R.id.llContent);
        LinearLayout llInfo = (LinearLayout) convertView.findViewById(R.id.llInfo);

        // 정보성 메시지 출력
        if(item.optInt("type", -1) == 100) {
            llInfo.setVisibility(View.VISIBLE);
            llContent.setVisibility(View.GONE);

            bindInfo(viewHolder, item);

            // 일반적인 메시지 and 일반적인 사진 메시지
        } else {
            llInfo.setVisibility(View.GONE);
            llContent.setVisibility(View.VISIBLE);

            bindMessage(viewHolder, item);
        }

        return convertView ;
    }

    private void bindMessage(ViewGeHolder viewHolder, JSONObject item) {
        // Missing ids read as -10.
        final int toId = item.optInt("to_ids", -10);
        final int fromUserId = item.optInt("from_ids", -10);
        final String msg = item.optString("msg", "");
        final String dateTime = item.optString("gl_c_date_time", "");

        viewHolder.txtDate.setText(dateTime);

        // 기본적으로 텍스트 메시지 영역을 보여줌
        viewHolder.txtMsg.setVisibility(View.VISIBLE);
        viewHolder.txtMsg.setOnClickListener(null);
        // Visibility and the text's click handler are reset on every bind because rows are
        // recycled. A row that last showed a photo would otherwise keep rlPhoto visible, and one
        // that last showed a web link would open it again.
        viewHolder.rlPhoto.setVisibility(View.GONE);

        if(UbigUtil.isFunctionMsg(msg) == false) {
            // 일반적인 문자
            viewHolder.txtMsg.setText(msg);

        } else {
            // 사진
            if(UbigUtil.isPhotoMsg(msg) == true) {
                viewHolder.txtMsg.setText("");
                viewHolder.txtMsg.setVisibility(View.GONE);
                viewHolder.rlPhoto.setVisibility(View.VISIBLE);

                final String attachImgUrl = UbigUtil.getAttachImgUrlByMsg(msg);

                // 사진 크기 기본값으로 설정
                int photoDispSize = 100;

                if(roomType == 500) {
                    // 사진의 크기가 max size인 800을 넘으면 max size인 800으로,
                    // 사진의 크기가  max size인 800을 넘지 않는다면 800 미만의 사진크기인 그대로 현재 사진의 size를 적용

                    // 1. 현재 view의 width값을 구한다.
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);

                    // 현재 화면 width에서 좌우의 여백(20 * 2)를 뺀 값
                    int marginSize = 40;

                    // 이미지의 width가 화면의 width 보다 클 경우
                    if((dm.widthPixels - marginSize) > 800) {
                        photoDispSize = 800;

                        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) viewHolder.ivPhoto.getLayoutParams();

                        // 소스 상에서 layout_width, height 변경
                        rlParams.width = photoDispSize;
                        rlParams.height = photoDispSize;

                        viewHolder.ivPhoto.setLayoutParams(rlParams);

                    } else {
                        photoDispSize = dm.widthPixels - marginSize;

                        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) viewHolder.ivPhoto.getLayoutParams();

                        // 소스 상에서 layout_width, height 변경
                        rlParams.width = photoDispSize;
                        rlParams.height = photoDispSize;

                        viewHolder.ivPhoto.setLayoutParams(rlParams);
                    }
                }

                this.imageLoader.id(viewHolder.ivPhoto).progress(R.id.pbPhoto).image(attachImgUrl, true, false, photoDispSize, R.drawable.ic_no_picture) ;

                viewHolder.ivPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(UbigUtil.overlapTouch() == false) {
                            Intent intent = new Intent() ;
                            // 부모 액티비티가 아니기 때문에 반드시 context.startActivity로 해야함
                            intent.setClass(context, ImageZoomActivity.class);
                            intent.putExtra("url", attachImgUrl);
                            // If ImageZoomActivity is already on top, it is reused instead of
                            // stacking a second copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            context.startActivity(intent);
                        }
                    }
                });

                // 웹 링크
            } else if(UbigUtil.isWebUrlMsg(msg) == true) {
                final SpannableStringBuilder strBuilder = UbigUtil.getWebUrlByMsg(msg);

                // 입력된 메시지에서 웹 URL을 빼온다.
                viewHolder.txtMsg.setText(strBuilder);

                viewHolder.txtMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(UbigUtil.overlapTouch() == false) {
                            // The URL is the text from the first "http" up to the "@-!# " marker
                            // in the raw message, so both must be present in that order.
                            int mark = 0;
                            mark = msg.indexOf("http", mark);
                            int end = msg.indexOf("@-!# ", mark);

                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.substring(mark, end)));

                            context.startActivity(webIntent);
                        }
                    }
                });

                // 그 외 문자
            } else {
                viewHolder.txtMsg.setText(msg);
            }
        }

        // A message whose to_ids equals this user is drawn on the left with the white bubble. All
        // others, including ones with missing ids, go right with the sky bubble.
        if(this.userId == toId) {
            viewHolder.llContent.setGravity(Gravity.LEFT);
            viewHolder.txtMsg.setBackgroundResource(R.drawable.bg_bubble_white);
        } else {
            viewHolder.llContent.setGravity(Gravity.RIGHT);
            viewHolder.txtMsg.setBackgroundResource(R.drawable.bg_bubble_sky);
        }
    }

    // 정보성 메시지(type 100) 처리
    private void bindInfo(ViewGeHolder viewHolder, JSONObject item) {
        // A missing content field shows as empty text.
        viewHolder.txtInfo.setText(item.optString("content", ""));
    }
}
