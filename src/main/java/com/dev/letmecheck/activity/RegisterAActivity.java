/*
 * Runs the first registration step: a background thread fetches an image check code from the
 * server's /validateCode address into a shared bitmap, and the user types a mobile number and that
 * code. Tapping next starts a RegisterAThread with both values and this activity's handler, and
 * worker results come back through that handler, so views change on the main thread. When the
 * server's JSON status is "0", the screen opens RegisterBActivity with the mobile number and
 * closes; otherwise the server's error text appears in a reusable popup dialog. Views must be
 * found before listeners are attached, which fixes the order of calls in onCreate.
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
import com.dev.letmecheck.thread.RegisterAThread;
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
 * 注册页面
 */
public class RegisterAActivity extends BaseActivity implements OnClickListener {

    private ImageView imgBack;
    private TextView tvProtocol,tvPopTitle,tvPopMsg;
    private ImageView imgCheckCode;
    private EditText etMobile,etCheckCode;
    private Button btnNext,btnPopOK;
    private LayoutInflater layoutInflater = null;

    /**
     * Written by the fetching thread and read by the handler once REGISTER_A_GET_CHECKCODE
     * arrives; each fetch replaces the previous image.
     */
    private Bitmap bitmap = null;
    /**
     * Popup content inflated once in initView and reused each time the dialog shows; the popup
     * title, message and OK button live inside it.
     */
    private View viewPop;
    private List<NameValuePair> sourceList = null;
    /**
     * Built on the first popupMenu call and kept for the life of the activity.
     */
    private AlertDialog alertDialog;
    private Intent intent;
    
    /**
     * 注册步骤一成功
     */
    public static final int REGISTER_A_SUCCESS = 1;
    
    /**
     * 注册步骤一等待
     */
    public static final int REGISTER_A_WAIT = 0;
    
    /**
     * 注册步骤一错误
     */
    public static final int REGISTER_A_ERROR = 2;
    
    /**
     * 获取图片验证码
     */
    public static final int REGISTER_A_GET_CHECKCODE = 3;
    
    /**
     * Worker threads report here by message code, so views change only on the thread that created
     * the activity. Codes with no case, such as REGISTER_A_WAIT, are ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
            case REGISTER_A_SUCCESS:
                // 发送成功后，到下一页面
                Map<String,Object> map = JsonUtil.json2Map((String) msg.obj);
                
                // Success means a status equal to the string "0"; any other status shows the
                // server's errorMsg in the popup instead.
                if(map.get("status").equals("0")){
                    // 成功
                    intent = new Intent();
                    // The number travels as the "mobile" extra, which RegisterBActivity reads to
                    // build its hint; the +"" turns the field's Editable into a String.
                    intent.putExtra("mobile", etMobile.getText()+"");
                    intent.setClass(RegisterAActivity.this, RegisterBActivity.class);
                    startActivity(intent);
                    // Finishing removes step one, so leaving step two does not return to this
                    // screen.
                    finish();
                } else{
                    // 失败
                    tvPopTitle.setText("提示");
                    tvPopMsg.setText((String)map.get("errorMsg"));
                    popupMenu(viewPop);
                }
            case REGISTER_A_GET_CHECKCODE:
                // Shows the bitmap that the fetching thread stored just before posting this code.
                imgCheckCode.setImageBitmap(bitmap);
                
                break;
            case REGISTER_A_ERROR:
                // 网络错误
                ToastManagerUtil.showMessageForCenterShort(RegisterAActivity.this, getString(R.string.net_error));
                break;

            }
            
        };
        
    };
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen directly; any other key keeps the default handling.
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
        case R.id.register_a_img_back:
            finish();
            break;
        case R.id.register_a_protocol:
            // 服务协议
            intent = new Intent(RegisterAActivity.this,ViewWebActivity.class);
            intent.putExtra("title", "服务协议");
            intent.putExtra("loadUrl", AppConstant.REQUEST_MCSS_URL+"/termsOfService");
            startActivity(intent);
            break;
        case R.id.register_a_checkcode:
            // 刷新验证码
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    // Same fetch as in initData, run on a new thread so the network call stays off
                    // the main thread.
                    String requestUrl = AppConstant.REQUEST_MCSS_URL + "/validateCode";

                    try {
                        bitmap = HttpUtil.getHttpBitmap(requestUrl);

                        handler.sendEmptyMessage(REGISTER_A_GET_CHECKCODE);
                    } catch (ClientProtocolException e) {
                        // If the fetch fails, the image on screen stays the same and a network
                        // error is shown.
                        e.printStackTrace();
                        handler.sendEmptyMessage(REGISTER_A_ERROR);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(REGISTER_A_ERROR);
                    }
                }
            }).start();
            break;
        case R.id.register_a_btn_next:
            
            
            // Both fields must be non-blank: commons-lang isNotBlank rejects empty text and text
            // of only whitespace, so a mobile of "   " shows the toast and sends nothing.
            if(StringUtils.isNotBlank(etMobile.getText()+"") && StringUtils.isNotBlank(etCheckCode.getText()+"")){
                // 到下一步
                sourceList = new ArrayList<NameValuePair>();
                sourceList.add(new BasicNameValuePair("mobile", etMobile.getText()+""));
                sourceList.add(new BasicNameValuePair("imageCode", etCheckCode.getText()+""));
                
                
                String servUrl = AppConstant.REQUEST_MCSS_URL;
                // The handler's REGISTER_A_SUCCESS case reads msg.obj as a JSON string with status
                // and errorMsg keys.
                new RegisterAThread(handler,servUrl,sourceList).start();
                
            } else{
                ToastManagerUtil.showMessageForButtomShort(RegisterAActivity.this, "输入不能为空");
            }
            
            break;
        // The OK button inside the popup view, which uses this same listener, attached in
        // initListener.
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
        setContentView(R.layout.activity_register_a);
        CacheBean.addActivity(this);

        // initView must run first: initListener attaches to the views it finds, and the check code
        // fetched by initData is shown in imgCheckCode through the handler.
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
        imgBack = (ImageView) findViewById(R.id.register_a_img_back);
        imgCheckCode = (ImageView)findViewById(R.id.register_a_checkcode);
        etMobile = (EditText)findViewById(R.id.register_a_et_uname);
        etCheckCode = (EditText)findViewById(R.id.register_a_et_checkcode);
        btnNext = (Button)findViewById(R.id.register_a_btn_next);
        tvProtocol = (TextView)findViewById(R.id.register_a_protocol);
        
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog, not the activity layout, hosts this view.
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
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                String requestUrl = AppConstant.REQUEST_MCSS_URL + "/validateCode";

                try {
                    bitmap = HttpUtil.getHttpBitmap(requestUrl);

                    handler.sendEmptyMessage(REGISTER_A_GET_CHECKCODE);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(REGISTER_A_ERROR);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(REGISTER_A_ERROR);
                }
            }
        }).start();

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
        tvProtocol.setOnClickListener(this);
        btnPopOK.setOnClickListener(this);
    }

    /**
     * The dialog is created once around viewPop with zero spacing; later calls only show it again,
     * with whatever texts were just set in tvPopTitle and tvPopMsg.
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
        // Does nothing if no dialog has been built yet.
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }
}
