/*
 * Collects feedback text and an optional contact string and posts them to the feedback endpoint.
 * The send button runs validateInput and calls submitFeedback only when that returns true.
 * submitFeedback puts the parameters into a single reqData value, adds signed headers built from a
 * millisecond timestamp, and sends the request through the shared HttpClient. A reply with code 0
 * shows a success toast and closes the screen; a transport failure, an error code or any other
 * reply shows the generic error toast.
 */
package com.pelverex.musicsearch.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverex.musicsearch.R;
import com.pelverex.musicsearch.a.AppConfig;
import com.pelverex.musicsearch.a.PrefsStore;
import com.pelverex.musicsearch.b.Callback;
import com.pelverex.musicsearch.b.Header;
import com.pelverex.musicsearch.b.HttpClient;
import com.pelverex.musicsearch.b.Params;
import com.pelverex.musicsearch.b.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseTranslucentActivity implements OnClickListener{

	private ImageView backView;
	private TextView titleView;
	private EditText wordsEdit;
	private EditText contactEdit;
	private Button sendButton;
		
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		statusBarTint.setStatusBarTintColor(R.color.colorPrimary);
		setContentView(R.layout.activity_feedback);
		
		backView = (ImageView)findViewById(R.id.iv_back);
		titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setText(R.string.title_feedback);

		wordsEdit = (EditText)findViewById(R.id.et_feedback_words);
		contactEdit = (EditText)findViewById(R.id.et_feedback_contact);
		sendButton = (Button)findViewById(R.id.btn_feedback_send);
		
		backView.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}
	
    private void showErrorTip(int erroType)
    {
        int tipId = R.string.erro_tip_unknow;
        showToast(tipId);
    }
	
	/**
	 * Returns true only for non-empty text of at most 200 characters; otherwise it shows the
	 * matching toast and returns false. For example, 200 characters pass, 201 show the
	 * length-limit tip, and an empty box shows the invalid-input tip.
	 */
	private boolean validateInput(){
		if (wordsEdit.getText()!=null 
				&& !TextUtils.isEmpty(wordsEdit.getText().toString())){
			if (wordsEdit.getText().toString().length()<=200)
				return true;
			else 
				showToast(R.string.tip_feedback_input_words_limit);
		}
		else
			showToast(R.string.tip_feedback_input_invalid);
		return false;
	}
	
	private void submitFeedback(){
		hideKeyboard();

		// A null editable is sent as an empty string, so contact may be empty. words is non-empty
		// here because validation has already run.
		String contact = (contactEdit.getText()==null)?"":contactEdit.getText().toString();
		String words = (wordsEdit.getText()==null)?"":wordsEdit.getText().toString();
		Params params = new Params.ParamsBuilder()
		.putString("version", AppConfig.getVersionName(getApplicationContext()))
		.putString("contact", contact)
		.putString("words", words)
		.putString("imei", PrefsStore.getInstance(getApplicationContext()).getImei())
		.build();
		// The whole parameter JSON is sent as one value named reqData, not as separate fields.
		Header header = new Header("reqData", params.json);
		// This millisecond timestamp, as a string, is passed to the header signer.
		String timestamp = System.currentTimeMillis()+"";
		Request request = new Request.RequestBuilder()
		.setUrl("https://www.service.example:8080/feedback/feed")
		.addHeaders(AppConfig.buildSignedHeaders(getApplicationContext(), timestamp))
		.addParam(header)
		.build();
		HttpClient.getInstance().request(request, new Callback() {
			@Override
			public void onFailure(okhttp3.Request request) {
				showErrorTip(-1);
			}
			
			@Override
			public void onError(int code, String message) {
				showErrorTip(code);
			}
			
			@Override
			public void onData(Object data) {
				try {
					// A reply that is not valid JSON throws here and falls through to the error
					// tip below.
					JSONObject json = new JSONObject((String)data);
					// optInt returns 0 when code is missing, so a reply with no code field is
					// treated as success.
					int status = json.optInt("code");
					if(status==0){
						onSubmitSuccess();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showErrorTip(-1);
			}
		});
	}
	
	private void onSubmitSuccess(){
		// The toast uses the application context, so it stays visible after finish closes this
		// screen.
		showToast(R.string.tip_feedback_success);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_feedback_send:
		    if(validateInput()){
		    	submitFeedback();
		    }
			break;
		default:
			break;
		}
	}
	
}
