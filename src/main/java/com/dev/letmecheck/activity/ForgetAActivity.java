/*
 * Runs the first step of password recovery, where the user enters a mobile number and an image
 * code and moves on to ForgetBActivity on success. The image code is fetched on a background
 * thread into the bitmap field and shown when handler receives FORGET_A_GET_CHECKCODE; tapping the
 * image fetches it again. Next posts mobile and imageCode through ForgetAThread, whose JSON reply
 * reaches handler as text in msg.obj. Server errors appear in a dialog built once from the
 * inflated public_popup view and closed by its OK button.
 */
package com.dev.letmecheck.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dev.letmecheck.thread.ForgetAThread;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

/**
 * 忘记密码页面(第一步)
 */
public class ForgetAActivity extends BaseActivity implements OnClickListener {

    private ImageView imgBack;
    private TextView tvPopTitle,tvPopMsg;
    private ImageView imgCheckCode;
    private EditText etMobile,etCheckCode;
    private Button btnNext,btnPopOK;
    private LayoutInflater layoutInflater = null;

    /**
     * Written by the fetch thread and read by handler on the main thread after the message
     * arrives; each fetch replaces the previous image.
     */
    private Bitmap bitmap = null;
    /**
     * Inflated once in initView and reused as the dialog content for every error.
     */
    private View viewPop;
    private List<NameValuePair> sourceList = null;
    /**
     * Created on the first error and kept, so later errors reuse the same dialog and view.
     */
    private AlertDialog alertDialog;
    private Intent intent;
    
    /**
     * 忘记密码步骤一等待
     */
    public static final int FORGET_A_WAIT = 0;
    
    /**
     * 忘记密码步骤一成功
     */
    public static final int FORGET_A_SUCCESS = 1;
    
    /**
     * 忘记密码步骤一错误
     */
    public static final int FORGET_A_ERROR = 2;
    
    /**
     * 获取图片验证码
     */
    public static final int FORGET_A_GET_CHECKCODE = 3;
    
    /**
     * Runs on the main thread, so the results of both background threads touch views only here.
     */
    private Handler handler = new Handler() {

        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
            case FORGET_A_SUCCESS:
                // 发送成功后，到下一页面
                Map<String,Object> map = JsonUtil.json2Map((String) msg.obj);
                
                // Status "0" means success; any other value puts the response's errorMsg into the
                // popup and shows it.
                if(map.get("status").equals("0")){
                    // 成功
                    intent = new Intent();
                    // ForgetBActivity 用此手机号显示提示
                    intent.putExtra("mobile", etMobile.getText()+"");
                    intent.setClass(ForgetAActivity.this, ForgetBActivity.class);
                    startActivity(intent);
                    // Finishing step one removes it from the back stack, so back from
                    // ForgetBActivity does not return to this screen.
                    finish();
                } else{
                    // 失败
                    tvPopTitle.setText("提示");
                    tvPopMsg.setText((String)map.get("errorMsg"));
                    popupMenu(viewPop);
                }
                break;
            case FORGET_A_GET_CHECKCODE:
                // The fetch thread sets bitmap before sending this message, so the latest fetched
                // image is shown.
                imgCheckCode.setImageBitmap(bitmap);
                
                break;

            }
            
        };
        
    };
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.forget_a_img_back:
            finish();
            break;
        // The old image stays visible until the new one arrives.
        case R.id.forget_a_checkcode:
            // 刷新验证码
            getCheckCode();
            break;
        case R.id.forget_a_btn_next:
            
            // Both fields must be non-blank; the mobile number's format is not checked at this
            // step.
            if(StringUtils.isNotBlank(etMobile.getText()+"") && StringUtils.isNotBlank(etCheckCode.getText()+"")){
                // 到下一步
                sourceList = new ArrayList<NameValuePair>();
                sourceList.add(new BasicNameValuePair("mobile", etMobile.getText()+""));
                sourceList.add(new BasicNameValuePair("imageCode", etCheckCode.getText()+""));
                
                
                String servUrl = AppConstant.REQUEST_MCSS_URL;
                // ForgetAThread gets this handler; handler reads the reply text from msg.obj for
                // FORGET_A_SUCCESS.
                new ForgetAThread(handler,servUrl,sourceList).start();
                
            } else{
                ToastManagerUtil.showMessageForButtomShort(ForgetAActivity.this, "输入不能为空");
            }
            
            break;
        // The popup's OK button shares this listener, so its id is handled here alongside the
        // screen's own buttons.
        case R.id.public_pop_ok:
            closeMenu();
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
        setContentView(R.layout.activity_forget_a);
        CacheBean.addActivity(this);

        initView();
        initData();
        initListener();
    }

    /**
     * (non-Javadoc)
     * @see com.dev.letmecheck.common.BaseActivity#initView()
     */
    @Override
    protected void initView() {
        imgBack = (ImageView) findViewById(R.id.forget_a_img_back);
        imgCheckCode = (ImageView)findViewById(R.id.forget_a_checkcode);
        etMobile = (EditText)findViewById(R.id.forget_a_et_uname);
        etCheckCode = (EditText)findViewById(R.id.forget_a_et_checkcode);
        btnNext = (Button)findViewById(R.id.forget_a_btn_next);
        
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog supplies the container later through setView.
        viewPop = layoutInflater.inflate(R.layout.public_popup, null);
        tvPopTitle = (TextView)viewPop.findViewById(R.id.public_pop_title);
        tvPopMsg = (TextView)viewPop.findViewById(R.id.public_pop_msg);
        btnPopOK = (Button)viewPop.findViewById(R.id.public_pop_ok);
    }

    /**
     * (non-Javadoc)
     * @see com.dev.letmecheck.common.BaseActivity#initData()
     */
    @Override
    protected void initData() {
        // 获取图片验证码
        getCheckCode();
    }

    /**
     * (non-Javadoc)
     * @see com.dev.letmecheck.common.BaseActivity#initListener()
     */
    @Override
    protected void initListener() {
        imgBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        imgCheckCode.setOnClickListener(this);
        btnPopOK.setOnClickListener(this);
    }

    /**
     * 获取图片验证码(验证码保存在会话中)
     */
    private void getCheckCode() {
        // The fetch runs off the main thread, where network access is not allowed, and hands the
        // result back through handler.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Because the server keeps the code in the session, each fetch replaces the code
                // the server accepts, and the user must type the one now shown.
                String requestUrl = AppConstant.REQUEST_MCSS_URL + AppConstant.REQUEST_VALIDATECODE;

                try {
                    bitmap = HttpUtil.getHttpBitmap(requestUrl);

                    // On an exception no message is sent, so the previous image stays in place.
                    handler.sendEmptyMessage(FORGET_A_GET_CHECKCODE);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void popupMenu(View view) {
        // The dialog is built once, and later calls show it again with whatever text handler has
        // just set.
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            alertDialog = builder.create();
            // Zero spacing lets the popup layout fill the dialog without extra padding.
            alertDialog.setView(view, 0, 0, 0, 0);
        }
        alertDialog.show();

    }
    
    private void closeMenu() {
        if (alertDialog != null) {
            // cancel dismisses the dialog, which stays built for the next error.
            alertDialog.cancel();
        }
    }
}
