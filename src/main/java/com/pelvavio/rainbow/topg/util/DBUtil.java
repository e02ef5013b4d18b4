/*
 * Static helpers over a local SQLite store reached through DBAdapter, with one adapter opened and
 * closed per call, covering three tables: push_msg_info for message read and push state,
 * blind_date for cached profile rows, and blocking_megaphone for blocked numbers. In
 * push_msg_info, rows are keyed by msg_no and carry midx, the 0/1 flags read, push, reply and del,
 * and the times msg_time and u_time. A push arrival, the server list merge, opening a message,
 * replying and deleting each rewrite these flags, and isNewMsg and getNotificationMsgData read
 * them back. Timed sweeps in deleteGarbageMsg and deleteOldBlockingMegaphone prune rows by
 * msg_time and u_time. Each write runs inside beginTransaction, setTransactionSuccessful and
 * endTransaction, and a SQLException is logged rather than thrown.
 */
package com.pelvavio.rainbow.topg.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.data.NotificationMsgData;
import com.pelvavio.rainbow.topg.com.data.PushMsgInfo;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; each method builds its own DBAdapter for a named table, so calls share no open
 * connection.
 */
public class DBUtil {

    /**
     * Merges the server list with the local push_msg_info rows and adds a boolean read key to each
     * JSON item, then deletes local rows whose msg_no the server no longer sends. The same
     * JSONArray is modified in place and returned.
     */
    public static JSONArray getAllPushMsgInfoForRead(Context context, JSONArray jsonArray) {
        //getAllPushMsgInfoForRead => 서버와 로컬 push_msg_info 테이블 데이터 비교
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();
        PushMsgInfo vo;
        Map<String, PushMsgInfo> voMap = new HashMap<>();
        String[] columns = {"msg_no", "midx", "read"};
        // Loads every row once so the loop below can look items up by msg_no in voMap instead of
        // querying once per item.
        Cursor cursor = dbAdapter.selectTable(columns, null, null, null, null, null);    //DB 모든 데이터 가져오기
        // An empty local table (a fresh install) is merged too: then every item of ours is new.
        if (cursor.moveToFirst() || jsonArray.length() > 0) {
            // moveToFirst above already put the cursor on row 0, so the first pass reads it; with
            // an empty table getCount() is 0 and no row is read.
            for (boolean row = cursor.getCount() > 0; row; row = cursor.moveToNext()) {
                vo = new PushMsgInfo();
                String tempMsgNo = cursor.getString(0);
                vo.setMsgNo(tempMsgNo);
                vo.setmIdx(cursor.getInt(1));
                vo.setRead(cursor.getInt(2));
                voMap.put(tempMsgNo, vo);
            }
            // Collects each server msg_no, SQL-quoted and comma-terminated, as in "'12','15',",
            // for the NOT IN delete further down.
            String msgNosStr = "";
            try {
                int myIds = StoreIDS.get(context, -1);
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jObj = jsonArray.optJSONObject(i);
                    int lToIds = jObj.optInt("l_to_ids", -2);
                    String msgNo = jObj.optString("msg_no", "-1");
                    int mIdx = jObj.optInt("midx", -1);
                    // sqlEscapeString wraps the value in single quotes and doubles any inner
                    // quote, so each value stands as a string literal inside the raw NOT IN
                    // clause.
                    msgNosStr += DatabaseUtils.sqlEscapeString(msgNo) + ",";

                    // Only items addressed to this user's stored IDS are checked against local
                    // state; any other item is marked read at once in the else branch.
                    if (myIds == lToIds) {
                        //내 IDS 맞음

                        PushMsgInfo tempPushMsgInfo = voMap.get(msgNo);

                        // Case: a server item not yet known locally is returned unread and stored
                        // with read, push, reply and del all 0 and msg_time set to now.
                        if (tempPushMsgInfo == null) {
                            //푸시수신정보 데이터 없음 : 새로 저장
                            jObj.put("read", false);

                            try {
                                dbAdapter.beginTransaction();
                                ContentValues cVal;
                                cVal = new ContentValues();
                                cVal.put("msg_no", msgNo);
                                cVal.put("midx", mIdx);
                                cVal.put("read", 0);
                                cVal.put("push", 0);
                                cVal.put("reply", 0);
                                cVal.put("del", 0);
                                cVal.put("msg_time", GTimeUtil.getCurTimeInMillis());

                                dbAdapter.insertTable(cVal);
                                dbAdapter.setTransactionSuccessful();

                            } catch (SQLException e) {
                                CLog.d("Sqlite error : " + e.getMessage());
                            } finally {
                                dbAdapter.endTransaction();
                            }
                        }
                        else if (mIdx > tempPushMsgInfo.getmIdx()) {
                            // 읽음 여부와 관련없이 다시 업데이트 하여야 함
                            jObj.put("read", false);
                            // Case: the server midx is higher than the stored one, e.g. stored 1
                            // and server 2, so the row is rewritten as unread with a new msg_time
                            // whatever its earlier read state was.
                            try {
                                dbAdapter.beginTransaction();
                                ContentValues cVal;

                                cVal = new ContentValues();
                                cVal.put("msg_no", msgNo);
                                cVal.put("midx", mIdx);
                                cVal.put("read", 0);
                                cVal.put("push", 0);
                                cVal.put("reply", 0);
                                cVal.put("del", 0);
                                cVal.put("msg_time", GTimeUtil.getCurTimeInMillis());

                                // The existing row is matched by its msg_no value, so this
                                // overwrites it instead of adding a second row.
                                dbAdapter.updateTable(cVal, "msg_no", msgNo);

                                dbAdapter.setTransactionSuccessful();

                            } catch (SQLException e) {
                                CLog.d("Sqlite error : " + e.getMessage());
                            } finally {
                                dbAdapter.endTransaction();
                            }
                        }
                        else if (tempPushMsgInfo.getRead() == 1) {
                            //이미 이전에 읽은 쪽지이므로 읽음처리만 하면 됨
                            jObj.put("read", true);
                        } else {
                            //쪽지가 읽지 않은 상태로 전송되어야함
                            jObj.put("read", false);
                        }
                    } else {
                        // Items for another IDS get read true and are not written to the table.
                        jObj.put("read", true);
                    }
                    // read mark 추가 완료
                    jsonArray.put(i, jObj);
                }
            } catch (JSONException e) {
                // A JSONException ends the loop early: the remaining items get no read key, and
                // their msg_no is not in msgNosStr when the delete below runs.
                e.printStackTrace();
            }
            try {
                //서버 리스트에 없는 로컬 메세지 삭제
                dbAdapter.beginTransaction();
                // When the server sent at least one item, rows outside its list are removed;
                // "'12','15'," becomes NOT IN('12','15') once the trailing comma is cut.
                if (!"".equals(msgNosStr)) {
                    dbAdapter.deleteTable("msg_no  NOT IN(" + msgNosStr.substring(0, msgNosStr.lastIndexOf(",")) + ")");
                } else {
                    //서버에서 리스트가 넘어오지 않음
                    boolean result = dbAdapter.deleteTable(" read = 0 AND del = 0");	//안읽었는데, 삭제 하지않은 메세지 삭제시킴
                    // With an empty server list, only unread, undeleted rows are dropped; read or
                    // soft-deleted rows stay for deleteGarbageMsg, and the toast shows only when
                    // deleteTable returns true.
                    if (result) {
                        Toast.makeText(context, "상대가 쪽지를 삭제했거나 자동 삭제 되었습니다.", Toast.LENGTH_SHORT).show();
                    }
                }
                dbAdapter.setTransactionSuccessful();

            } catch (SQLException e) {
                CLog.d("Sqlite error : " + e.getMessage());
            } finally {
                dbAdapter.endTransaction();
            }
        }
        // The cursor and adapter are closed on both paths, including when the block above is
        // skipped because the local table and the server list are both empty.
        cursor.close();
        dbAdapter.close();
        return jsonArray;
    }

    /**
     * Looks up one row by msg_no and returns null when none exists; if several rows match, the
     * last one read wins. The returned object carries msg_no, midx and read, while the selected
     * push column is not copied into it.
     */
    public static PushMsgInfo getPushMsgInfoForReadDt(Context context, String gtMsgNo) {
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();

        PushMsgInfo vo = null;
        String[] columns = {"msg_no", "midx", "push", "read"};
        Cursor cursor = dbAdapter.selectTable(columns, "msg_no = ?", new String[]{gtMsgNo}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                vo = new PushMsgInfo();
                vo.setMsgNo(cursor.getString(0));
                vo.setmIdx(cursor.getInt(1));
                vo.setRead(cursor.getInt(3));
            } while (cursor.moveToNext());
        }

        cursor.close();
        dbAdapter.close();
        return vo;
    }

    /**
     * Marks a message read when it is opened, in one of four ways set by the stored row: with no
     * row, a read row is inserted; with a different midx, the row is rewritten read with push 0
     * and a new msg_time; with the same midx but unread, read is set while push and msg_time are
     * kept; an already read row is left alone.
     */
    public static void checkAndSavePushMsgInfoForReadDt(Context context, String msgNo, int midx) {
        //메세지 정보 읽음처리
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();

        int tempMidx;
        int tempPush;
        int tempRead;

        String[] columns = {"msg_no", "midx", "push", "read"};
        Cursor cursor = dbAdapter.selectTable(columns, "msg_no = ?", new String[]{msgNo}, null, null, null);
        // The loop leaves the values of the last matching row in the temp variables, so when
        // several rows share the msg_no the last one decides.
        if (cursor.moveToFirst()) {
            do{
                tempMidx = cursor.getInt(1);
                tempPush = cursor.getInt(2);
                tempRead = cursor.getInt(3);
                CLog.d("===읽을때 검색 tempMidx :  " + cursor.getInt(1) + " tempPush:" +tempPush + "tempRead: " + cursor.getInt(2));
            }while(cursor.moveToNext());

            // A different midx, e.g. stored 1 and opened 2, counts as a fresh message: push resets
            // to 0 and msg_time is renewed because isUpdate is true.
            if(tempMidx != midx){
                //저장된 midx와 다를 경우
                try {
                    dbAdapter.beginTransaction();
                    insertOrReplacePushMsgInfoForReadDt(dbAdapter, false, msgNo, midx, 0, true);
                    dbAdapter.setTransactionSuccessful();

                } catch (SQLException e) {
                    CLog.d("Sqlite error : " + e.getMessage());
                } finally {
                    dbAdapter.endTransaction();
                }
                CLog.d("====1====");
            }
            else{
                //같은 메시지번호내에서 메세지를 읽었을 경우
                if(tempRead == 0) {//및 메시지가 읽지 않음 상태일 경우

                    try {
                        dbAdapter.beginTransaction();
                        // isUpdate false keeps the stored msg_time, so reading does not restart
                        // the message's age for deleteGarbageMsg, and passing tempPush keeps the
                        // push flag as it was.
                        insertOrReplacePushMsgInfoForReadDt(dbAdapter, false, msgNo, midx, tempPush, false);
                        dbAdapter.setTransactionSuccessful();

                    } catch (SQLException e) {
                        CLog.d("Sqlite error : " + e.getMessage());
                    } finally {
                        dbAdapter.endTransaction();
                    }
                    CLog.d("====2====");
                }
                else{//이미 한번 읽었던 메시지 번호일 경우
                    CLog.d("====3====");
                }
            }
        } else { //기존 테이블에 읽었던 적이 없는 신규 메시지

            try {
                dbAdapter.beginTransaction();
                // isInsert true with isUpdate true inserts a read row with push 0 and msg_time set
                // to now.
                insertOrReplacePushMsgInfoForReadDt(dbAdapter, true, msgNo, midx, 0, true);
                dbAdapter.setTransactionSuccessful();

            } catch (SQLException e) {
                CLog.d("Sqlite error : " + e.getMessage());
            } finally {
                dbAdapter.endTransaction();
            }
            CLog.d("====4====");

        }
        cursor.close();
        dbAdapter.close();
    }

    /**
     * Writes a row with read 1, reply 0 and del 0; isInsert chooses an insert over an update
     * matched on msg_no, and isUpdate decides whether msg_time is set to now or left out. Callers
     * invoke it inside their own transaction, so its begin and end pair nests within theirs.
     */
    public static void insertOrReplacePushMsgInfoForReadDt(DBAdapter dbAdapter, boolean isInsert, String msgNo, int midx, int push, boolean isUpdate) {
        ContentValues cVal;
        cVal = new ContentValues();
        cVal.put("msg_no", msgNo);
        cVal.put("midx", midx);
        cVal.put("read", 1);
        cVal.put("push", push);
        cVal.put("reply", 0);
        cVal.put("del", 0);						//수신함 삭제 안시킴
        // Without msg_time in cVal, an update leaves that column as stored and an insert does not
        // set it.
        if(isUpdate){
            cVal.put("msg_time", GTimeUtil.getCurTimeInMillis());
        }

        try {
            dbAdapter.beginTransaction();

            if (isInsert) {
                dbAdapter.insertTable(cVal);
            } else {
                dbAdapter.updateTable(cVal, "msg_no", msgNo);
            }

            dbAdapter.setTransactionSuccessful();

        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }
    }

    /**
     * Updates the row named by jObj's msg_no after a reply: read and push become 1, reply and del
     * become 0, and both u_time and msg_time are set to now.
     */
    public static void replyPushMsgInfo(Context context, JSONObject jObj) {
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();

        ContentValues cVal = new ContentValues();
        cVal.put("u_time", GTimeUtil.getCurTimeInMillis());
        // optString yields "" when midx is absent, and the value is stored as a string rather than
        // an int.
        cVal.put("midx", jObj.optString("midx"));	//업데이트 되야함
        cVal.put("read", 1);
        cVal.put("push", 1);
        cVal.put("reply", 0);
        cVal.put("del", 0);						//수신함 삭제 안시킴
        cVal.put("msg_time", GTimeUtil.getCurTimeInMillis());

        try {
            dbAdapter.beginTransaction();

            dbAdapter.updateTable(cVal, "msg_no", jObj.optString("msg_no"));

            // Logged once updateTable returns without throwing a SQLException.
            CLog.d("========" + jObj.optString("msg_no") + " - 리플 정보 추가 성공");
            dbAdapter.setTransactionSuccessful();

        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }

        dbAdapter.close();
    }

    /**
     * Soft delete: del becomes 1 and u_time records the time, so isNewMsg and
     * getNotificationMsgData, which need del = 0, skip the row, and deleteGarbageMsg removes it
     * once u_time is more than a day old.
     */
    public static void deletePushMsgInfo(Context context, String msgNo) {
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();

        ContentValues cVal = new ContentValues();
        cVal.put("del", 1);
        cVal.put("u_time", GTimeUtil.getCurTimeInMillis());

        try {
            dbAdapter.beginTransaction();

            dbAdapter.updateTable(cVal, "msg_no", msgNo);

            CLog.d("========" + msgNo + " - 삭제 정보 추가 성공");
            dbAdapter.setTransactionSuccessful();

        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }
        dbAdapter.close();
    }

    public static void deleteGarbageMsg(Context context) {
        //제거 작업
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();
        //현재 시각
        Long curTimeInMillis = GTimeUtil.getCurTimeInMillis();
        // Cutoffs one and four days back from now via getCalendarByAddDate; for a now of day 10 at
        // noon, they are day 9 at noon and day 6 at noon.
        Long timeInMillsBeforeOneDay = GTimeUtil.getCalendarByAddDate(curTimeInMillis, -1).getTimeInMillis();
        Long timeInMillsBeforeFourDay = GTimeUtil.getCalendarByAddDate(curTimeInMillis, -4).getTimeInMillis();

        try {
            dbAdapter.beginTransaction();
            // A row with a null msg_time is removed too, whatever its flags; the cutoffs are
            // concatenated Long values, and the OR lets either rule delete a row on its own.
            dbAdapter.deleteTable("((msg_time < " + timeInMillsBeforeFourDay + ") OR msg_time is null) OR (del=1 AND u_time < " + timeInMillsBeforeOneDay + ")");		//4일지난 메세지 삭제, 삭제버튼 누른지 하루 지난 메세지 삭제
            dbAdapter.setTransactionSuccessful();
        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }

        dbAdapter.close();
    }

    /**
     * Returns true if any unread, undeleted, unreplied row is recent enough: the
     * GTimeUtil.differenceDate result between now and msg_time must be at most 1 when midx is 1
     * and at most 3 otherwise. The loop visits every row and does not stop at the first hit.
     */
    public static boolean isNewMsg(Context context) {
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();

        boolean isNewMsg = false;
        String[] columns = {"msg_no", "midx", "push", "read", "msg_time"};
        Cursor cursor = dbAdapter.selectTable(columns, "read = 0 AND del = 0 and reply = 0 ", null, null, null, null);

        if (cursor.moveToFirst()) {

            int bMidx;
            String bMsgNo;
            long bMsgTime;
            long iResult;

            do {
                bMsgNo = cursor.getString(0);
                bMidx = cursor.getInt(1);
                bMsgTime = cursor.getLong(4);

                // Example: a midx 2 row with a difference of 2 qualifies, while a midx 1 row with
                // the same difference does not.
                if (bMidx == 1) {
                    iResult = GTimeUtil.differenceDate(GTimeUtil.getCurTimeInMillis(), bMsgTime);
                    if (iResult <= 1) {
                        isNewMsg = true;
                    }
                } else {
                    iResult = GTimeUtil.differenceDate(GTimeUtil.getCurTimeInMillis(), bMsgTime);
                    if (iResult <= 3) {
                        isNewMsg = true;
                    }
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        dbAdapter.close();
        return isNewMsg;
    }

    /**
     * Handles an incoming push for pushMsgNo. Returns false when a row exists whose midx is at
     * least pushMidx: only push is set to 1 and midx takes the incoming value, while read and
     * msg_time stay as they were. Returns true when the row is new or the incoming midx is higher.
     * The row is then written unread with a fresh msg_time.
     */
    public static boolean gcmReceiverPushMsg(Context context, String pushMsgNo, int pushMidx) {
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();

        // 일단 쿼리로 해당 데이터가 있는지 체크
        int tempMidx = 0;
        int tempPush = 0;
        int tempRead = 0;
        // isInsert stays true when no row matches, and it turns false only when a row exists and
        // the incoming midx is higher.
        boolean isInsert = true;   //insert, update 구분 하는 플래그

        String[] columns = {"msg_no", "midx", "push", "read"};
        Cursor cursor = dbAdapter.selectTable(columns, "msg_no = ?", new String[]{pushMsgNo}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                tempMidx = cursor.getInt(1);
                tempPush = cursor.getInt(2);
                tempRead = cursor.getInt(3);

            } while (cursor.moveToNext());

            // Example: with a stored midx of 3, an incoming 2 or 3 takes this branch, while an
            // incoming 4 falls through to the full rewrite.
            if (pushMidx <= tempMidx) {
                //push 도착으로 처리
                ContentValues cVal = new ContentValues();

                // This cVal has no read or msg_time key, so those columns keep their stored
                // values.
                cVal.put("msg_no", pushMsgNo);
                cVal.put("midx", pushMidx);
                cVal.put("push", 1);
                cVal.put("reply", 0);
                cVal.put("del", 0);
                try {
                    dbAdapter.beginTransaction();

                    dbAdapter.updateTable(cVal, "msg_no", pushMsgNo);

                    dbAdapter.setTransactionSuccessful();

                } catch (SQLException e) {
                    CLog.d("Sqlite error : " + e.getMessage());
                } finally {
                    dbAdapter.endTransaction();
                }

                // The cursor and the adapter are closed before this early return, since the
                // closing calls below are skipped.
                cursor.close();
                dbAdapter.close();
                return false;
            }
            isInsert = false;
        }

        // The cursor is closed here, but the adapter stays open for the write below and is closed
        // after it.
        cursor.close();

        ContentValues cVal = new ContentValues();

        cVal.put("msg_no", pushMsgNo);
        cVal.put("midx", pushMidx);
        cVal.put("push", 1);
        cVal.put("read", 0);
        cVal.put("reply", 0);
        cVal.put("del", 0);
        cVal.put("msg_time", GTimeUtil.getCurTimeInMillis());

        try {
            dbAdapter.beginTransaction();

            if (isInsert) {
                dbAdapter.insertTable(cVal);
            } else {
                dbAdapter.updateTable(cVal, "msg_no", pushMsgNo);
            }

            dbAdapter.setTransactionSuccessful();

        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }

        dbAdapter.close();
        return true;
    }

    /**
     * Builds notification text from rows that were pushed but are unread, undeleted and unreplied,
     * newest msg_time first. Each row adds one line to bigText, number counts the rows, and
     * summaryText gives that count. With no such row, it returns an object with number -1 and the
     * same fixed text in every string field.
     */
    public static NotificationMsgData getNotificationMsgData(Context context) {
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();
        String shortTitle = "";
        String shortText = "";
        int number = 0;
        String bigTitle = "";
        String bigText = "";
        String summaryText = "";

        String msgTitle = "";
        String msgPrefix = "";
        Long tempNow = -1L;
        Long tempMsgTime = -1L;

        String tempMsgNo;
        int tempPush;
        int tempRead;
        int tempMidx;
        int tempReply;
        int tempDel;
        Long tempMsgTimestamp;
        Long tempMyUtime;

        String[] columns = {"msg_no", "midx", "push", "read", "reply", "del", "msg_time", "u_time"};
        Cursor cursor = dbAdapter.selectTable(columns, "push = 1 AND read = 0 AND del = 0 AND reply = 0", null, null, null, "msg_time DESC");
        if (cursor.moveToFirst()) {
            shortTitle = context.getString(R.string.app_name);
            bigTitle = context.getString(R.string.app_name);
            do {
                number++;
                // From the second row on, a newline prefix separates the lines; with three rows,
                // bigText gets three lines and number is 3.
                if (number > 1) {
                    msgPrefix = "\n";
                }

                tempMsgNo = cursor.getString(0);
                tempMidx = cursor.getInt(1);
                tempPush = cursor.getInt(2);
                tempRead = cursor.getInt(3);
                tempReply = cursor.getInt(4);
                tempDel = cursor.getInt(5);
                tempMsgTimestamp = cursor.getLong(6);
                tempMyUtime = cursor.getLong(7);

                CLog.d("===테이블 모든 데이터== msgNo:" + tempMsgNo + " midx" + tempMidx + " push:" + tempPush + " read:" + tempRead + " reply: " + tempReply + " del:" + tempDel
                        + " msg_time:" + GTimeUtil.strDateTime(GTimeUtil.getCalendarByTimeInMillis(tempMsgTimestamp)) + " u_time:" + GTimeUtil.strDateTime(GTimeUtil.getCalendarByTimeInMillis(tempMyUtime)));


                // midx 1 picks push_msg_110, and any other midx picks push_msg_120.
                if (tempMidx == 1) {
                    msgTitle = context.getString(R.string.push_msg_110);
                    bigText += msgPrefix + msgTitle;
                } else {
                    msgTitle = context.getString(R.string.push_msg_120);
                    bigText += msgPrefix + msgTitle;
                }
            } while (cursor.moveToNext());

            // In this branch shortText is always push_msg_110, whatever the midx of the rows.
            shortText = context.getString(R.string.push_msg_110);

            summaryText = "쪽지 " + number + "건";

            NotificationMsgData notificationMsgData = new NotificationMsgData();
            notificationMsgData.setShortTitle(shortTitle);
            notificationMsgData.setShortText(shortText);
            notificationMsgData.setNumber(number);
            notificationMsgData.setBigTitle(bigTitle);
            notificationMsgData.setBigText(bigText);
            notificationMsgData.setSummaryText(summaryText);

            // Closed before returning from inside the if, since the closing calls below run only
            // on the empty path.
            cursor.close();
            dbAdapter.close();

            return notificationMsgData;
        }
        cursor.close();
        dbAdapter.close();

        // A number of -1 sets this result apart from a real count, which is at least 1 here.
        NotificationMsgData notificationMsgData = new NotificationMsgData();
        notificationMsgData.setShortTitle("테스트 오류 발생");
        notificationMsgData.setShortText("테스트 오류 발생");
        notificationMsgData.setNumber(-1);
        notificationMsgData.setBigTitle("테스트 오류 발생");
        notificationMsgData.setBigText("테스트 오류 발생");
        notificationMsgData.setSummaryText("테스트 오류 발생");

        return notificationMsgData;
    }

    /**
     * Logs every push_msg_info row with its flags and formatted times, and writes nothing.
     */
    public static void debugAllShowMsg(Context context) {
        DBAdapter dbAdapter = new DBAdapter(context, "push_msg_info");
        dbAdapter.open();
        String tempMsgNo;
        int tempPush;
        int tempRead;
        int tempMidx;
        int tempReply;
        int tempDel;
        Long tempMsgTimestamp;
        Long tempMyUtime;
        String[] columns = {"msg_no", "midx", "push", "read", "reply", "del", "msg_time", "u_time"};
        Cursor cursor = dbAdapter.selectTable(columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            tempMsgTimestamp = -1L;
            tempMyUtime = -1L;
            do {
                tempMsgNo = cursor.getString(0);

                tempMidx = cursor.getInt(1);
                tempPush = cursor.getInt(2);
                tempRead = cursor.getInt(3);
                tempReply = cursor.getInt(4);
                tempDel = cursor.getInt(5);
                tempMsgTimestamp = cursor.getLong(6);
                tempMyUtime = cursor.getLong(7);

                CLog.d("===테이블 모든 데이터== msgNo:" + tempMsgNo + " midx" + tempMidx + " push:" + tempPush + " read:" + tempRead + " reply: " + tempReply + " del:" + tempDel
                        + " msg_time:" + GTimeUtil.strDateTime(GTimeUtil.getCalendarByTimeInMillis(tempMsgTimestamp)) + " u_time:" + GTimeUtil.strDateTime(GTimeUtil.getCalendarByTimeInMillis(tempMyUtime)));

            } while (cursor.moveToNext());
        }

        cursor.close();
        dbAdapter.close();
    }

    /**
     * Empties blind_date; the "1=1" condition matches every row.
     */
    public static void deleteBlindDate(Context context) {
        // 테이블 클리어
        DBAdapter dbAdapter = new DBAdapter(context, "blind_date");
        dbAdapter.open();

        try {
            dbAdapter.beginTransaction();

            dbAdapter.deleteTable("1=1");

            dbAdapter.setTransactionSuccessful();

        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }

        dbAdapter.close();
    }

    /**
     * Inserts one profile row; send_msg and del are not set by this call.
     */
    public static void insertBlindDate(Context context, String ids, String photo, int age, String local, String favType, String market, String sex) {
        // 소개팅 데이터 insert
        DBAdapter dbAdapter = new DBAdapter(context, "blind_date");
        dbAdapter.open();

        ContentValues cVal = new ContentValues();
        cVal.put("ids", ids);
        cVal.put("photo", photo);
        cVal.put("age", age);
        cVal.put("local", local);
        cVal.put("fav_type", favType);
        cVal.put("market", market);
        cVal.put("sex", sex);
        try {
            dbAdapter.beginTransaction();

            dbAdapter.insertTable(cVal);

            dbAdapter.setTransactionSuccessful();

        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }

        dbAdapter.close();
    }

    /**
     * Returns the rows with del = 0 as JSON objects keyed by column name, so rows marked by
     * delBlindDateForSendMsg are left out; an empty table gives an empty array.
     */
    public static JSONArray getBlindDate(Context context) {
        // 소개팅 데이터 조회
        DBAdapter dbAdapter = new DBAdapter(context, "blind_date");
        dbAdapter.open();

        String tempIds;
        String tempPhoto;
        int tempAge;
        String tempLocal;
        String tempFavType;
        String tempMarket;
        String tempSex;
        int tempSend;
        JSONArray result = new JSONArray();

        String[] columns = {"ids", "photo", "age", "local", "fav_type", "market", "sex", "send_msg"};
        Cursor cursor = dbAdapter.selectTable(columns, "del = 0", null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                tempIds = cursor.getString(0);
                tempPhoto = cursor.getString(1);
                tempAge = cursor.getInt(2);
                tempLocal = cursor.getString(3);
                tempFavType = cursor.getString(4);
                tempMarket = cursor.getString(5);
                tempSex = cursor.getString(6);
                tempSend = cursor.getInt(7);

                JSONObject blindDateJObj = new JSONObject();
                try {
                    blindDateJObj.put("ids", tempIds);
                    blindDateJObj.put("photo", tempPhoto);
                    blindDateJObj.put("age", tempAge);
                    blindDateJObj.put("local", tempLocal);
                    blindDateJObj.put("fav_type", tempFavType);
                    blindDateJObj.put("market", tempMarket);
                    blindDateJObj.put("sex", tempSex);
                    blindDateJObj.put("send_msg", tempSend);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                result.put(blindDateJObj);
                CLog.d("===테이블 모든 데이터== tempIds:" + tempIds + " tempPhoto" + tempPhoto + " tempAge:" + tempAge + " tempLocal:" + tempLocal + " tempFavType: " + tempFavType +
                        " tempMarket:" + tempMarket + " tempSex:" + tempSex + " tempSend:" + tempSend);

            } while (cursor.moveToNext());
        }


        cursor.close();
        dbAdapter.close();

        return result;
    }

    /**
     * Sets send_msg to 1 on rows whose ids equals the given number in decimal text, so 42 matches
     * "42".
     */
    public static void updateBlindDateForSendMsg(Context context, int ids) {
        // 소개팅 쪽지 전송 표시
        DBAdapter dbAdapter = new DBAdapter(context, "blind_date");
        dbAdapter.open();

        ContentValues cVal = new ContentValues();
        cVal.put("send_msg", 1);

        try {
            dbAdapter.beginTransaction();

            dbAdapter.updateTable(cVal, "ids", Integer.toString(ids));

            dbAdapter.setTransactionSuccessful();

        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }

        dbAdapter.close();
    }

    /**
     * Marks rows with del 1 instead of deleting them, which hides them from getBlindDate until
     * deleteBlindDate clears the table.
     */
    public static void delBlindDateForSendMsg(Context context, int ids) {
        // 소개팅 데이터 삭제 표시
        DBAdapter dbAdapter = new DBAdapter(context, "blind_date");
        dbAdapter.open();

        ContentValues cVal = new ContentValues();
        cVal.put("del", 1);

        try {
            dbAdapter.beginTransaction();

            dbAdapter.updateTable(cVal, "ids", Integer.toString(ids));

            dbAdapter.setTransactionSuccessful();

        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }

        dbAdapter.close();
    }

    /**
     * Records a blocked number with the current time in u_time, which deleteOldBlockingMegaphone
     * compares against its five-day cutoff.
     */
    public static void insertBlockingMegaphohne(Context context, int no, String ids) {
        DBAdapter dbAdapter = new DBAdapter(context, "blocking_megaphone");
        dbAdapter.open();

        ContentValues cVal = new ContentValues();
        cVal.put("no", no);
        cVal.put("ids", ids);
        cVal.put("u_time", GTimeUtil.getCurTimeInMillis());
        cVal.put("u_time", GTimeUtil.getCurTimeInMillis());
        try {
            dbAdapter.beginTransaction();

            dbAdapter.insertTable(cVal);

            dbAdapter.setTransactionSuccessful();

        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }

        dbAdapter.close();
    }

    /**
     * Returns the stored numbers joined by commas, so rows 3 and 7 give "3,7"; an empty table
     * gives "".
     */
    public static String getBlockingMegaphoneNos(Context context) {
        DBAdapter dbAdapter = new DBAdapter(context, "blocking_megaphone");
        dbAdapter.open();

        String blockedMegaphoneNos = "";
        String[] columns = {"no"};
        Cursor cursor = dbAdapter.selectTable(columns, null, null, null, null, null);    //DB 모든 데이터 가져오기
        if (cursor.moveToFirst()) {
            do {
                blockedMegaphoneNos += cursor.getInt(0) + ",";
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbAdapter.close();

        if (!"".equals(blockedMegaphoneNos)) {
            // Drops the trailing comma the loop appends after the last number.
            blockedMegaphoneNos = blockedMegaphoneNos.substring(0, blockedMegaphoneNos.length() - 1);
        }
        return blockedMegaphoneNos;
    }

    /**
     * Runs the sweep in one transaction with a cutoff five days before now from
     * getCalendarByAddDate, so a row stamped six days ago is removed and one stamped four days ago
     * stays.
     */
    public static void deleteOldBlockingMegaphone(Context context) {
        //제거 작업
        DBAdapter dbAdapter = new DBAdapter(context, "blocking_megaphone");
        dbAdapter.open();
        //현재 시각
        Long curTimeInMillis = GTimeUtil.getCurTimeInMillis();
        Long timeInMillsBeforeFiveDay = GTimeUtil.getCalendarByAddDate(curTimeInMillis, -5).getTimeInMillis();

        try {
            dbAdapter.beginTransaction();
            dbAdapter.deleteTable("u_time < " + timeInMillsBeforeFiveDay);		//등록일이 5일 이상 지난 메가폰은 삭제
            dbAdapter.setTransactionSuccessful();
        } catch (SQLException e) {
            CLog.d("Sqlite error : " + e.getMessage());
        } finally {
            dbAdapter.endTransaction();
        }

        dbAdapter.close();
    }
}
