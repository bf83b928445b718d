/*
 * Runs the second registration step: it shows a hint holding the mobile number passed from
 * RegisterAActivity, lets the user request a dynamic code, and submits that code with a password
 * typed twice. Tapping the time label starts a GetRegRandomThread and a Timer whose tick each
 * second reaches the handler, which counts maxTime down on the main thread and re-enables the
 * label at 0. The OK button checks the inputs before a RegisterBThread posts the server's JSON
 * reply to the same handler. Success or failure appears in a reusable popup dialog, and dismissing
 * the success popup closes the screen.
 */
package com.dev.letmecheck.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.thread.GetRegRandomThread;
import com.dev.letmecheck.thread.RegisterBThread;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 注册第二步页面 
 */
public class RegisterBActivity extends BaseActivity implements OnClickListener {

    private ImageView imgBack;
    private Button btnOK,btnPopOK;
    private TextView tvProtocol,tvHint,tvPopTitle,tvPopMsg;
    private TextView tvTime;
    private EditText etNum,etPasswd,etPasswdBak;
    /**
     * Holds the most recent countdown Timer, cancelled when the count reaches 0 and in onDestroy.
     */
    private Timer timer;

    private List<NameValuePair> sourceList = null;
    /**
     * Seconds left in the resend countdown; only the handler changes it, from 90 down to 0 and
     * then back to 90.
     */
    private int maxTime = 90;
    /**
     * Popup content inflated once in initView; its title, message and OK button are reused each
     * time the dialog shows.
     */
    private View viewPop = null;
    /**
     * Created on the first popupMenu call and reused after that.
     */
    private AlertDialog alertDialog;
    private LayoutInflater layoutInflater = null;
    private Intent intent;
    
    /**
     * 注册步骤二成功
     */
    public static final int REGISTER_B_SUCCESS = 1;

    /**
     * 注册步骤二等待
     */
    public static final int REGISTER_B_WAIT = 0;

    /**
     * 注册步骤二错误
     */
    public static final int REGISTER_B_ERROR = 2;
    
    /**
     * 注册步骤二倒数
     */
    public static final int REGISTER_B_SEND_WAIT = 3;
    
    /**
     * 动态码发送成功
     */
    public static final int REGISTER_B_SEND_SUCCESS = 4;
    
    /**
     * Log tag for the raw server reply.
     */
    private static final String TAG = RegisterBActivity.class.getSimpleName();
    
    
    /**
     * Receives the registration reply from RegisterBThread and the countdown ticks from the Timer;
     * codes with no case here, such as REGISTER_B_SEND_SUCCESS, are ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
            case REGISTER_B_SUCCESS:
                Log.d(TAG, (String) msg.obj);
                
                Map<String,Object> map = JsonUtil.json2Map((String) msg.obj);
                
                // Success needs both a status equal to the string "0" and a blank errorCode
                // (absent, empty or whitespace); a status of "0" with any errorCode still shows
                // the error popup.
                if(map.get("status").equals("0") && StringUtils.isBlank((String)map.get("errorCode"))){
                    // 注册成功
                    tvPopTitle.setText("注册成功");
                    tvPopMsg.setText("恭喜您注册成功!");
                    popupMenu(viewPop);
                    
                    // 用户关闭提示后再关闭页面
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
                else{
                    // 注册失败
                    tvPopTitle.setText("提示");
                    tvPopMsg.setText((String)map.get("errorMsg"));
                    popupMenu(viewPop);
                }
                break;

            case REGISTER_B_SEND_WAIT:    
                // At 0 the label is enabled again, the counter goes back to 90 and the timer stops
                // ticking, and ticks already queued are dropped; views are touched here on the main
                // thread, never on the Timer's thread.
                if(maxTime == 0){
                    tvTime.setClickable(true);
                    tvTime.setFocusable(true);
                    tvTime.setEnabled(true);
                    
                    tvTime.setText("重新发送");
                    maxTime = 90;
                    timer.cancel();
                    removeMessages(REGISTER_B_SEND_WAIT);
                    break;
                }
                // Worked count: the first tick shows "90s" and leaves 89, so the label runs from
                // 90s down to 1s over 90 ticks, and the 91st tick, about 90 seconds after the tap,
                // finds 0 and resets.
                tvTime.setText(maxTime + "s");
                maxTime--;
                break;

            }

        };

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly; other keys keep the default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            return false;
        default:
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.public_pop_ok:
            closeMenu();
            break;
        case R.id.register_b_img_back:
            finish();
            break;
        case R.id.register_b_protocol:
            // 服务协议
            intent = new Intent(RegisterBActivity.this,ViewWebActivity.class);
            intent.putExtra("title", "服务协议");
            intent.putExtra("loadUrl", AppConstant.REQUEST_MCSS_URL+"/termsOfService");
            startActivity(intent);
            break;
        case R.id.register_b_time:
            // Each tap creates its own Timer; it is cancelled when the countdown reaches 0 or the
            // screen is destroyed.
            timer = new Timer();
            String servUrl = AppConstant.REQUEST_MCSS_URL;
           
            // The label stays disabled for the whole countdown, so a second tap cannot start
            // another Timer; the handler enables it again at 0.
            tvTime.setClickable(false);
            tvTime.setFocusable(false);
            tvTime.setEnabled(false);
            
            // Started with this activity's handler at the same moment as the countdown; the
            // countdown does not wait for its reply.
            new GetRegRandomThread(handler,servUrl).start();
            
            // Delay 0 and period 1000 ms: the first tick fires at once, then one tick every second
            // on the Timer's own thread, handed to the handler.
            timer.schedule(new TimerTask(){
                @Override
                public void run() {
                    handler.sendEmptyMessage(REGISTER_B_SEND_WAIT);
                }
            },0,1000);
            break;
        case R.id.register_b_btn_ok:
            // 第一次用户输入密码，第二次用户再次输入密码，比对
            String passwd = etPasswd.getText()+"";
            String passwdBak = etPasswdBak.getText()+"";
            String sendNum = etNum.getText()+"";
            
            // Checks run in order: a blank dynamic code is reported first, then a blank password
            // or confirmation, and only then are the two compared.
            if(StringUtils.isBlank(sendNum)){
                ToastManagerUtil.showMessageForButtomShort(RegisterBActivity.this, "请输入手机动态码！");
            } else if(StringUtils.isBlank(passwd) || StringUtils.isBlank(passwdBak)){
                ToastManagerUtil.showMessageForButtomShort(RegisterBActivity.this, "密码及确认密码输入不能为空!");
            } else if(passwd.equals(passwdBak)){
                // A new list per submission holds just the dynamic code and the password.
                sourceList = new ArrayList<NameValuePair>();
                sourceList.add(new BasicNameValuePair("mobileVerifyCode",sendNum));
                sourceList.add(new BasicNameValuePair("password",passwd));
                
                
                String url = AppConstant.REQUEST_MCSS_URL;
                // The handler's REGISTER_B_SUCCESS case reads the reply as a JSON string with
                // status, errorCode and errorMsg keys.
                new RegisterBThread(handler,url,sourceList).start();
            } else{
                ToastManagerUtil.showMessageForButtomShort(RegisterBActivity.this, "两次密码输入不一致！");
            }
            
            break;
        }

    }

    /**
     * (non-Javadoc)
     * 
     * @param savedInstanceState
     * @see com.dev.letmecheck.common.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_b);
        CacheBean.addActivity(this);

        // initView must come first, because initData writes to tvHint and initListener attaches to
        // the views it finds.
        initView();
        initData();
        initListener();
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.dev.letmecheck.common.BaseActivity#initView()
     */
    @Override
    protected void initView() {
        imgBack = (ImageView) findViewById(R.id.register_b_img_back);
        btnOK = (Button) findViewById(R.id.register_b_btn_ok);
        tvProtocol = (TextView) findViewById(R.id.register_b_protocol);
        tvHint = (TextView) findViewById(R.id.register_b_tv_hint);
        tvTime = (TextView) findViewById(R.id.register_b_time);
        etNum = (EditText) findViewById(R.id.register_b_edittext_num);
        etPasswd = (EditText) findViewById(R.id.register_b_edittext_loginpasswd);
        etPasswdBak = (EditText) findViewById(R.id.register_b_edittext_loginpasswd_bak);
        
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog hosts this view.
        viewPop = layoutInflater.inflate(R.layout.public_popup, null);
        tvPopTitle = (TextView)viewPop.findViewById(R.id.public_pop_title);
        tvPopMsg = (TextView)viewPop.findViewById(R.id.public_pop_msg);
        btnPopOK = (Button)viewPop.findViewById(R.id.public_pop_ok);
        
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.dev.letmecheck.common.BaseActivity#initData()
     */
    @Override
    protected void initData() {
        // 获取上一步输入的手机号码并显示提示
        String hint = getString(R.string.register_b_hint_1) + getIntent().getStringExtra("mobile") + getString(R.string.register_b_hint_2);
        // If the "mobile" extra is absent, getStringExtra gives null and the string concatenation
        // above puts the text "null" in the hint.
        tvHint.setText(hint);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.dev.letmecheck.common.BaseActivity#initListener()
     */
    @Override
    protected void initListener() {
        imgBack.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);
        tvTime.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        btnPopOK.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面时停止倒计时
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Builds the dialog around viewPop once with zero spacing; later calls show the same dialog
     * with the texts just set.
     */
    private void popupMenu(View view) {
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            alertDialog = builder.create();
            alertDialog.setView(view, 0, 0, 0, 0);
        }
        alertDialog.show();

    }
    
    private void closeMenu() {
        // Does nothing if no dialog has been built yet; cancelling also fires any dismiss listener
        // set on success.
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }
}
