/*
 * Lets a user report another user's message or profile. The caller passes who and what is reported
 * through intent extras, the user picks a category, and then types a short reason in a dialog that
 * posts the report to the server. The chosen category lives in the reportType field, which each
 * button handler or the two-item sub-dialog sets just before showReasonDialog reads it. The
 * dialog's confirm button calls sendReport, which builds the request from the intent fields plus
 * that category, and a successful reply closes the screen with RESULT_OK.
 */
package com.pelvavio.rainbow.topg.activity.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * #### 신고하기
 *
 */
public class ReportRequestActivity extends UbigCustomAppCompatActivity {
	AQuery query;
	String msgType;
	int reportedIds;
	String msgNo;
	/**
	 * Report category code sent to the server. It stays -1 until a category button or sub-dialog
	 * item assigns one of the type constants below.
	 */
	int reportType = -1;
	String countryCode;

	private final int typeSexual = 110; // 성적 컨텐츠 (Sexual content)
	private final int typeCurse = 120; // 욕설 (Swearing)
	private final int typeMessenger = 130; // 메신저정보 기재 (Include information about messengers)

	private final int typeGayOther = 210; // 기타 (Others)
	private final int typeGayOther2 = 211; // 기타 (Others)
	private final int typeAd = 220; // 광고/홍보 (Promotion)
	private final int typeFalseProfile = 230; // 허위 프로필 (False Profile)
	private final int typeProstitution = 250; // 매춘 (Prostitution)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If the shared base setup fails, the screen closes at once, before any extras are read.
		if(!super.onCustomCreate(savedInstanceState, this, R.layout.act_report_request, R.color.colorPrimary, getString(R.string.report), true)) {
			finish();
			return;
		}

		query = new AQuery(this);

		Intent i = getIntent();
		msgType = i.getStringExtra("msg_type");
		reportedIds = i.getIntExtra("reported_ids",-1);
		msgNo = i.getStringExtra("msg_no");
		countryCode = i.getStringExtra("country_code");

		// "A" and "H" pick two specific explanations, and any other value, including a missing
		// extra (null), falls through to the third text. equals is called on the literal, so a
		// null msgType cannot throw.
		if("A".equals(msgType)) {
			query.id(R.id.txtMsgTypeInfo).text(getString(R.string.act_report_requst_msg01));
		} else if("H".equals(msgType)) {
			query.id(R.id.txtMsgTypeInfo).text(getString(R.string.act_report_requst_msg02));
		} else {
			query.id(R.id.txtMsgTypeInfo).text(getString(R.string.act_report_requst_msg03));
		}
	}
	
	public void mOnClick(View v) {
		// Drops the tap when UbigUtil.overlapTouch reports a repeated touch, so a fast double tap
		// does not open two dialogs.
		if(UbigUtil.overlapTouch())
			return;

		switch (v.getId()) {

			case R.id.lBtnSexual : {
				reportType = typeSexual;
				showReasonDialog();
				break;
			}

			case R.id.lBtnCurse : {
				reportType = typeCurse;
				showReasonDialog();
				break;
			}

			case R.id.lBtnProStitution : {
				reportType = typeProstitution;
				showReasonDialog();
				break;
			}

			// This category has two sub-codes, so the choice is deferred to showReportTypeDialog
			// instead of setting reportType here.
			case R.id.lBtnNotGay : {
				showReportTypeDialog();
				break;
			}

			case R.id.lBtnAd : {
				reportType = typeAd;
				showReasonDialog();
				break;
			}

			case R.id.lBtnFalseProfile : {
				reportType = typeFalseProfile;
				showReasonDialog();
				break;
			}

			case R.id.lBtnMessenger : {
				reportType = typeMessenger;
				showReasonDialog();
				break;
			}
		}
	}
	
	private void showReasonDialog() {
		// -1 is the initial value, meaning no category has been chosen; a warning is shown and no
		// dialog opens.
		if(reportType == -1) {
			UbigUtil.infoDialog(ctx, getString(R.string.warning), getString(R.string.sel_msg));
		} else {

			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle);

			builder.setTitle(getString(R.string.report));
			builder.setMessage(getString(R.string.act_report_requst_msg05));
			
			final EditText input = new EditText(ctx);
			input.setHint(getString(R.string.write_report_reason));
			// Caps the reason at 50 characters. Together with single-line input and disabled
			// long-click (which blocks the paste menu), this keeps the reason short and on one
			// line.
			input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
			input.setSingleLine();
			input.setMaxLines(1);
			input.setLongClickable(false);
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			
			final TextInputLayout inputLayout = new TextInputLayout(ctx);
			inputLayout.addView(input);
			inputLayout.setPadding(
					UbigUtil.transPixelByDip(ctx, 10),
					UbigUtil.transPixelByDip(ctx, 10),
					UbigUtil.transPixelByDip(ctx, 10),
					0
			);
			
			inputLayout.setErrorEnabled(true);
			
			input.addTextChangedListener(new TextWatcher() {
	            @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	            
	            @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                	 // Clears the empty-field error as soon as any text is typed, so the error set
                	 // by the confirm handler does not linger.
                	 if (s.length() > 0) {
                     	// error clear
                     	inputLayout.setError("");
                     }
                }
	            
	            @Override
                public void afterTextChanged(Editable s) { }
	        });
			 
			builder.setView(inputLayout);
			
			// The listener is empty because the real handler is attached after show; a builder
			// listener alone would let the dialog close on an empty reason.
			builder.setPositiveButton(getString(R.string.report), new DialogInterface.OnClickListener() {
	            @Override
                public void onClick(DialogInterface dialog, int id) { }
	        });

	        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            @Override
                public void onClick(DialogInterface dialog, int id) {
	            	dialog.cancel();
	            }
	        });

	        final AlertDialog dialog = builder.create();
	        dialog.show();
	        
	        
		    // Replace the positive button handler after show so the dialog stays open on empty input
		    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            // Only an exactly empty string is refused; a reason made of spaces passes.
		            if(!"".equals(input.getText().toString())) {
		            	// replaceAll treats the separator as a regular expression and removes
		            	// every occurrence, so the reason reaches the server without line breaks.
		            	String inputValue = input.getText().toString().replaceAll(System.getProperty("line.separator"), "");
		            	sendReport(inputValue);
		            	// The dialog closes right after the request is queued, before any reply
		            	// arrives; the outcome is shown by the callback toasts.
		            	dialog.dismiss();
		            } else {
		            	inputLayout.setError(getString(R.string.error_field_must_not_be_empty));
		            }
		        }
		    });
		}
	}
	
	private void showReportTypeDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle);
        
        final String[] items = new String[] {
        	getString(R.string.act_report_requst_itme04_type1),
			getString(R.string.act_report_requst_itme04_type2)
        };

        builder.setTitle(getString(R.string.act_report_requst_itme04_title));

		builder.setItems(items, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int item) {
				// Item 0 maps to code 211 and item 1 to code 210, following the order of the items
				// array above.
				switch (item) {
					//게이가 아닙니다.
					case 0: {
						reportType = typeGayOther2;
						showReasonDialog();
						break;
					}
					//게이 커뮤니티에 맞지 않습니다.
					case 1: {
						reportType = typeGayOther;
						showReasonDialog();
						break;
					}

					default:
						break;
				}
			}
        });

		builder.show();
	}
	
	private void sendReport(String reason) {
		Map<String, Object> queryParams = this.buildReportParams(reason);
		RetrofitService service = RetrofitUtil.getRetrofit(ctx).create(RetrofitService.class);
		retrofit2.Call<JSONObject> call = service.post("saveReport.json", queryParams);
		// The progress bar is shown before enqueue and hidden first in both callbacks, so it does
		// not stay visible after a reply or a failure.
		RetrofitUtil.showProgressBar((ProgressBar) query.id(R.id.pbMain).getView());
		call.enqueue(new retrofit2.Callback<JSONObject>() {

			@Override
			public void onResponse(retrofit2.Call<JSONObject> call, Response<JSONObject> response) {
				RetrofitUtil.hideProgressBar((ProgressBar) query.id(R.id.pbMain).getView());
				JSONObject result = response.body();

				// A null body, for example on a non-success HTTP status, is reported with code
				// 101, and the screen stays open for another try.
				if(result == null) {
					Toast.makeText(ctx,  getString(R.string.aquery_util_error)+"[Code=101]", Toast.LENGTH_SHORT).show();
					return;
				} else {
					JSONObject resultData = result.optJSONObject("result");	// response{ header, result } -> result
					// Success is judged only by the presence of a "result" object; its contents
					// are not read.
					if(resultData == null) {
						Toast.makeText(ctx, getString(R.string.error_server_no_data)+"[rAQsaveReport]", Toast.LENGTH_SHORT).show();
						return;
					} else {
						Toast.makeText(ctx,  getString(R.string.report_complite_msg), Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
						return;
					}
				}
			}

			@Override
			public void onFailure(retrofit2.Call<JSONObject> call, Throwable t) {
				RetrofitUtil.hideProgressBar((ProgressBar) query.id(R.id.pbMain).getView());
				CLog.d("network error reason:"+t.getMessage());		// 인터넷 장애로 접속할 수 없습니다.
				Toast.makeText(ctx,  getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
				return;
			}
		});
	}

	private Map<String, Object> buildReportParams(String reason) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Keys are the server's field names. reportType is the category set last, and msgNo and
		// countryCode are null if the caller left those extras out.
		map.put("reported_ids", reportedIds);
		map.put("reporter_ids", StoreIDS.get(ctx, -1));
		map.put("msg_no", msgNo);
		map.put("report_type", reportType);
		map.put("country_code", countryCode);
		map.put("reason", reason);
		return map;
	}
}
