/*
 * Drives the app's account page. It shows the cached user's photo, nickname, points and sign-in
 * days, and lets the user sign in for the day, change password, nickname or photo, log out and
 * check for updates. Taps go through onClick, which checks the network and login where needed,
 * then opens another activity or starts a background thread that is given the static handler. Each
 * thread reports back through that handler by message code, and the handler writes the result into
 * the views of the instance returned by getInstance(). One static status value holds the login and
 * sign-in state for all these paths, and onActivityCreated must run initView before initData and
 * initListener because both use the views it finds.
 */
package com.dev.letmecheck.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.activity.AboutActivity;
import com.dev.letmecheck.activity.ChangeNameActivity;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.activity.LoginActivity;
import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.UpdateActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseFragment;
import com.dev.letmecheck.override.CircleImageView;
import com.dev.letmecheck.thread.ChangePhotoThread;
import com.dev.letmecheck.thread.ChangePwdThread;
import com.dev.letmecheck.thread.GetInfoThread;
import com.dev.letmecheck.thread.LogoutThread;
import com.dev.letmecheck.thread.SignThread;
import com.dev.letmecheck.utils.ImageLoader;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * @ClassName: MyFragment
 * @Description: 我的界面
 */
public class MyFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * The one shared instance handed out by getInstance(); the static handler reaches the page's
     * views only through it.
     */
    private static MyFragment instance = null;
    
    /**
     * Absolute path of the last compressed photo written for upload. It is static so the static
     * handler can delete that file once ChangePhotoThread reports back, whether the upload worked
     * or not.
     */
    private static String path = null;
   
    /**
     * All codes below share the what field of the one handler, so each group keeps its own numbers
     * (0-1, 3-4, 10-11, 20-21, 30-31) and none may repeat. The login and sign codes are also the
     * values stored in status.
     */
    public static final int LOGIN_STATUS_FALSE      = 0;
    public static final int LOGIN_STATUS_TRUE       = 1;
    /*
     * 签到状态设置
     */
    public static final int SIGN_STATUS_FALSE       = 3;
    public static final int SIGN_STATUS_TRUE        = 4;
    /**
     * 修改密码handler状态
     */
    public static final int CHANGE_PWD_STATUS_TRUE  = 10;
    public static final int CHANGE_PWD_STATUS_FALSE = 11;
    /**
     * 修改昵称
     */
    
    public static final int CHANGE_NICKNAME_TRUE    = 20;
    public static final int CHANGE_NICKNAME_FALSE   = 21;
    
    /**
     * 修改照片
     * 
     */
    public static final int CHANGE_PHOTO_STATUS_TRUE  = 30;
    public static final int CHANGE_PHOTO_STATUS_FALSE = 31;
    
    /**
     * Receives the replies of the background threads. A reply carries the server's JSON text in
     * obj, and each case either parses its data map or shows a toast, then updates the shared
     * instance's views.
     */
    public static Handler handler = new Handler()
    {
        @Override
        public synchronized void handleMessage(Message msg)
        {
            String servUrl = null;
            Map<String, Object> tmp_map = null;
            Map<String, Object> tmp_data = null;
            switch (msg.what)
            {
                // A login reply. The session id and nickname from its data map go into the cached
                // client first, then GetInfoThread is started with this handler to fetch the full
                // account data.
                case LOGIN_STATUS_FALSE:
                    tmp_map = JsonUtil.json2Map((String) msg.obj);
                    tmp_data = (Map<String, Object>)tmp_map.get("data");
                    CacheBean.getClient().setSessionId((String) tmp_data.get("sessionId"));
                    CacheBean.getClient().setName((String) tmp_data.get("nickname"));
                    servUrl = AppConstant.REQUEST_MCSS_URL;
                    new GetInfoThread(handler, servUrl, null).start();
                    break;
                // Full account data. A null obj means no reply body and leaves the views
                // untouched.
                case LOGIN_STATUS_TRUE:
                    if (msg.obj != null)
                    {
                        tmp_map = JsonUtil.json2Map((String) msg.obj);
                        tmp_data = (Map<String, Object>)tmp_map.get("data");
                        MyFragment.getInstance().setDataOfLogin(tmp_data);
                    }
                    break;
                // The sign reply is parsed the same way; with a data map the page switches to
                // signed and opens the sign popup.
                case SIGN_STATUS_TRUE:
                    tmp_map = JsonUtil.json2Map((String) msg.obj);
                    tmp_data = (Map<String, Object>)tmp_map.get("data");
                    // An error reply (e.g. an ended session) has no data: a failed sign, as below.
                    if (tmp_data != null)
                    {
                        MyFragment.getInstance().setDataOfSign(tmp_data);
                        break;
                    }
                // The sign request failed: back to not signed (unless logged out meanwhile), so
                // the user can sign again.
                case SIGN_STATUS_FALSE:
                    if (status == SIGN_STATUS_TRUE)
                    {
                        MyFragment.getInstance().setStatus(SIGN_STATUS_FALSE);
                        MyFragment.getInstance().btnSign.setText("我要签到");
                    }
                    ToastManagerUtil.showMessageForButtomLong(getActivity(), "签到失败，可能网络有问题,请重试！");
                    break;
                // Password changed: the page returns to the main layout and the three password
                // boxes are emptied, so the next change starts from empty boxes.
                case CHANGE_PWD_STATUS_TRUE:
                    MyFragment.getInstance().lytInit.setVisibility(View.VISIBLE);
                    MyFragment.getInstance().lytContentUserIfo.setVisibility(View.GONE);
                    MyFragment.getInstance().etOldPasswd.setText("");
                    MyFragment.getInstance().etNewPasswd.setText("");
                    MyFragment.getInstance().etNewPasswdBak.setText("");
                    ToastManagerUtil.showMessageForButtomLong(getActivity(), "修改成功！");
                    // newPasswd was kept by onClick when the request was sent; caching it here
                    // makes the next old-password check compare against the new password.
                    CacheBean.getClient().setPassword(MyFragment.getInstance().newPasswd);
                    break;
                case CHANGE_PWD_STATUS_FALSE:
                    ToastManagerUtil.showMessageForButtomLong(getActivity(), "修改失败，可能网络有问题,请重试！");
                    break;
                // The label is redrawn from the cached client, so the new name must already be
                // stored there when this code arrives.
                case CHANGE_NICKNAME_TRUE:
                    MyFragment.getInstance().tvName.setText(CacheBean.getClient().getName());
                    break;
                case CHANGE_NICKNAME_FALSE:
                    ToastManagerUtil.showMessageForButtomLong(getActivity(), "修改失败，可能网络有问题,请重试！");
                    break;
                // The temporary upload file is removed on both outcomes, using whatever path holds
                // at that moment.
                case CHANGE_PHOTO_STATUS_TRUE:
                    SynUtils.deleteFile(path);
                    ToastManagerUtil.showMessageForButtomLong(getActivity(), "修改成功！");
                    break;
                case CHANGE_PHOTO_STATUS_FALSE:
                    SynUtils.deleteFile(path);
                    ToastManagerUtil.showMessageForButtomLong(getActivity(), "修改失败，可能网络有问题,请重试！");
                    break;
            }
        }
        
        // Lets the toasts above use the shared instance's activity; Fragment.getActivity() returns
        // null while that fragment is not attached.
        private Activity getActivity()
        {
            return MyFragment.getInstance().getActivity();
        }
    };
    
    /**
     * 终端状态
     */
    private static int        status            = 0;

    private LayoutInflater    layoutInflater    = null;
    /**
     * Built lazily by popupSign and reset to null by each initView, so a dialog is never reused
     * with views from an earlier initView.
     */
    private AlertDialog       alertDialogSign;
    private AlertDialog       alertDialogCheck;
    // 弹出菜单界面
    private View              viewSignPop       = null;
    /**
     * Popup views are inflated in initView with no parent; the dialogs take them as their content.
     */
    private View              viewCheckPop      = null;
    // 弹出菜单控件
    private TextView          tvSignPopTitle    = null;
    /**
     * Filled by setDataOfLogin and setDataOfSign; until one of them runs, the sign popup shows
     * whatever text its layout holds.
     */
    private TextView          tvSignPopMsg      = null;
    private TextView          tvSignPopDate     = null;
    private TextView          tvSignPopDesc     = null;
    private Button            btnSignPopOk;

    // 默认页和内容页布局
    private LinearLayout      lytInit;
    /**
     * Shown instead of lytInit while the password form is open; every branch that changes one of
     * the two changes the other as well.
     */
    private LinearLayout      lytContentUserIfo;

    // 图片
    private CircleImageView     ivMyPhoto;

    // TextView控件
    public TextView          tvName;
    private TextView         tvUname;
    private EditText         etOldPasswd;
    private EditText         etNewPasswd;
    private EditText         etNewPasswdBak;

    private TextView         tvIntegral;
    private TextView         tvSignIntegral;
    private TextView         tvSignInDays;
    private TextView         tvExchange;
    private TextView         tvNotification;
    private TextView         tvIsUpdate;

    private LinearLayout     lytUserInfo;
    private LinearLayout     lytAbout;
    private LinearLayout     lytCollection;
    private LinearLayout     lytCheck;
    // Button控件
    private Button            btnSign;
    private Button            btnExit;
    private Button            btnUserInfoChange;
    // ImageView
    private ImageView         imgBack;

    /**
     * The only request code used with startActivityForResult here, and the one onActivityResult
     * checks.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0;// 定义请求码常量
    private Intent            intent;

    /**
     * A new list is made for each request, so a request never shares its parameters with an
     * earlier one.
     */
    private List<NameValuePair> sourceList       = null;

    private String            oldPasswd;
    /**
     * Kept as a field because the handler reads it after ChangePwdThread succeeds and stores it as
     * the cached password.
     */
    private String            newPasswd;
    private String            newPasswdBak;

    /**
     * Public so the system can re-create the fragment after rotation or a process restore; the
     * app itself takes the shared instance from getInstance().
     */
    public MyFragment()
    {
    }

    /**
     * Lazily creates the shared instance; synchronized so two callers cannot each create one.
     */
    public static synchronized MyFragment getInstance()
    {
        if (null == instance)
        {
            instance = new MyFragment();
        }
        return instance;
    }

    /**
     * The next getInstance() call builds a fresh fragment; the static status and path keep their
     * values.
     */
    public static void releaseInstance()
    {
        instance = null;
    }

    /**
     * status is static and starts at LOGIN_STATUS_FALSE. It holds one of the LOGIN_STATUS_* or
     * SIGN_STATUS_* codes, and every code except LOGIN_STATUS_FALSE is treated as logged in.
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Needs initView to have run, since it touches buttons and the photo. Except in the logged-out
     * case, it leaves the sign button text to the callers.
     */
    public void setStatus(int status)
    {
        MyFragment.status = status;
        // Logged out: the sign button returns to its default label, and exit, the password button
        // and photo picking are turned off.
        if (status == LOGIN_STATUS_FALSE)
        {
            btnSign.setText("我要签到");
            btnExit.setVisibility(View.GONE);
            btnUserInfoChange.setVisibility(View.GONE);
            ivMyPhoto.setClickable(false);
            ivMyPhoto.setEnabled(false);
        }
        else
        {
            btnExit.setVisibility(View.VISIBLE);
            btnUserInfoChange.setVisibility(View.VISIBLE);
            ivMyPhoto.setClickable(true);
            ivMyPhoto.setEnabled(true);
        }
    }

    /**
     * Only inflates the layout; the views are looked up later in initView, once the activity holds
     * this layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        return view;
    }

    /**
     * Views are looked up through the activity, so this is the first point they can be found.
     * initData may then send a request or open the login screen, depending on status.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        initListener();
    }

    /**
     * One listener serves every view wired in initListener. Several branches stop with the
     * network-error toast when there is no connection.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Opens the system picker for any image; the choice comes back in onActivityResult
            // under REQUEST_CODE_PICK_IMAGE. setStatus enables the photo only while logged in.
            case R.id.my_img_photo:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE); // 设置类别为可打开的
                intent.setType("image/*"); // 设置Intent的数据类型图像
                intent.putExtra("return-data", true);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                break;
            // A blank username means not logged in, so the login screen opens instead. Otherwise
            // the current label is passed on as the nickname to edit.
            case R.id.my_tv_name:
                if (!SynUtils.isNetworkConnected(getActivity()))
                {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                    return ;
                }
                if (StringUtils.isBlank(CacheBean.getClient().getUsername()))
                {
                    intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    ToastManagerUtil.showMessageForButtomShort(getActivity(), "请先登录");
                    return ;
                }
                intent = new Intent();
                intent.putExtra("nickname", tvName.getText() + "");
                intent.setClass(getActivity(), ChangeNameActivity.class);
                startActivity(intent);
                break;
            // What a tap does depends on status (see adjustmentStatus): open the login screen,
            // send a sign request, or show the signed popup.
            case R.id.my_btn_sign:
                if (!SynUtils.isNetworkConnected(getActivity()))
                {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                    return ;
                }
                adjustmentStatus();
                break;
            // Unlike the name and collection branches, no login check is made before opening the
            // points screen.
            case R.id.my_tv_exchange:
                if (!SynUtils.isNetworkConnected(getActivity()))
                {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                    return ;
                }
                intent = new Intent(getActivity(), IntegralActivity.class);
                intent.putExtra("select", AppConstant.MORE_FRAGMENT_CODE);
                startActivity(intent);
                break;
            // Shows a toast and opens nothing.
            case R.id.my_tv_notification:
                if (!SynUtils.isNetworkConnected(getActivity()))
                {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                    return ;
                }
                ToastManagerUtil.showMessageForButtomShort(getActivity(), "系统通知");
                break;
            // Opens the password form in place; the username line falls back to the default string
            // when no username is cached.
            case R.id.my_lyt_userinfo:
                if (!SynUtils.isNetworkConnected(getActivity()))
                {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                    return ;
                }
                lytInit.setVisibility(View.GONE);
                lytContentUserIfo.setVisibility(View.VISIBLE);
                if (CacheBean.getClient().getUsername() != null)
                {
                    tvUname.setText(CacheBean.getClient().getUsername());
                }
                else
                {
                    tvUname.setText(R.string.my_tv_uname_defalut);
                }
                break;
            // Needs neither network nor login.
            case R.id.my_lyt_about:
                intent = new Intent();
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            // MainActivity switches to the collections page through its own handler. Login is
            // required here, but the login screen is not opened.
            case R.id.my_lyt_collection:
                if (!SynUtils.isNetworkConnected(getActivity()))
                {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                    return ;
                }
                if (StringUtils.isBlank(CacheBean.getClient().getUsername()))
                {
                    ToastManagerUtil.showMessageForButtomShort(getActivity(), "请先登录");
                    return ;
                }
                MainActivity.handler.sendEmptyMessage(MainActivity.COLLECTION_FRAGMENT);
                break;
            // An isUpdate of 1 shows the check popup. Any other value opens UpdateActivity on the
            // server page for the cached version; that is the same case in which initView shows
            // the update marker.
            case R.id.my_lyt_check:
                if (CacheBean.getClient().getIsUpdate() == 1)
                {
                    popupCheck(viewCheckPop);
                }
                else
                {
                    intent = new Intent(getActivity(), UpdateActivity.class);
                    intent.putExtra("loadUrl", AppConstant.REQUEST_MCSS_URL+"/newVersionInfo?versionNo="
                            + CacheBean.getClient().getVersionNo() + "&clientPlatform=2");
                    startActivity(intent);
                }
                break;
            // Order matters: the state and views are reset first, the logout request is built with
            // the session id read from the cache, and only then is the cache cleared, since
            // clearing it first would lose the id.
            case R.id.my_btn_exit:
                if (!SynUtils.isNetworkConnected(getActivity()))
                {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                    return ;
                }
                setStatus(LOGIN_STATUS_FALSE); // 1.进入未登陆状态
                clearData(); // 2.恢复初始值
                // 3.退出登陆，清空缓存信息
                if(CacheBean.getClient() != null && StringUtils.isNotBlank(CacheBean.getClient().getSessionId()))
                {
                    ToastManagerUtil.showMessageForButtomShort(getActivity(), "安全退出");
                    // The session id is put into the pair now, so the request still has it after
                    // the cache is cleared below.
                    sourceList = new ArrayList<>();
                    sourceList.add(new BasicNameValuePair("sid", CacheBean.getClient().getSessionId()));
                    String servUrl = AppConstant.REQUEST_MCSS_URL;
                    new LogoutThread(handler, servUrl, sourceList).start();
                }
                // Runs even when there is no session id, so the cached user is gone after every
                // logout tap.
                CacheBean.clearCacheBean();
                break;
            // The old password is checked locally against the cached one. A request goes out only
            // when it matches and the new password is non-blank and typed the same twice; for
            // example, a new password "abc" with confirmation "abd" gives the mismatch toast and
            // sends nothing.
            case R.id.my_userinfo_btn_ok:
                // Appending "" turns each Editable into a String.
                oldPasswd = etOldPasswd.getText() + "";
                newPasswd = etNewPasswd.getText() + "";
                newPasswdBak = etNewPasswdBak.getText() + "";
                if (oldPasswd.equals(CacheBean.getClient().getPassword()))
                {
                    if (StringUtils.isNotBlank(newPasswd)
                            && newPasswd.equals(newPasswdBak))
                    {
                        sourceList = new ArrayList<>();
                        sourceList.add(new BasicNameValuePair("oldPassword",
                                oldPasswd));
                        sourceList.add(new BasicNameValuePair("newPassword",
                                newPasswd));
                        new ChangePwdThread(handler,
                                AppConstant.REQUEST_MCSS_URL, sourceList)
                                .start();
                    }
                    else
                    {
                        ToastManagerUtil.showMessageForButtomLong(getActivity(), "两次密码输入为空或不一致！");
                    }
                }
                else
                {
                    ToastManagerUtil.showMessageForButtomShort(getActivity(), "原始密码错误!");
                }
                break;
            // The OK button is in the sign popup view and is wired in initListener.
            case R.id.sign_pop_ok:
                closeDialogSign();
                break;
            // Leaves the password form without clearing its boxes.
            case R.id.my_img_userinfo_back:
                lytInit.setVisibility(View.VISIBLE);
                lytContentUserIfo.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * A result without data, such as a cancelled pick, is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (data == null)
        {
            return; 
         } 
        if (requestCode == REQUEST_CODE_PICK_IMAGE)
        {
                try {
                    Uri uri = data.getData();
                    // Reads the chosen image at full size; cQuality runs on it before the size
                    // loop.
                    Bitmap photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri); // 相册中获取图片
                    //图片质量压缩方法
                    photo = SynUtils.cQuality(photo);
                    //图片尺寸压缩方法
                    int size = photo.getRowBytes() * photo.getHeight() / 1024 / 1024;
                    // size is the bitmap's memory in whole MB, rounded down: 48,000,000 bytes
                    // gives 45 and 1,900,000 gives 1, so a bitmap under 2 MB is never resized.
                    // Each pass measures again and picks a factor by size: 0.5 over 30, 0.6 over
                    // 20, 0.7 over 10, otherwise 0.8.
                    while (size > 1)
                    {
                        // The while test sees this measure, taken before the resize below, so the
                        // loop ends only after a pass that measured 1 MB or less has still applied
                        // the 0.8 step.
                        size = photo.getRowBytes() * photo.getHeight() / 1024 / 1024;
                        if (size > 30)
                        {
                            photo = SynUtils.getResizedBitmap(photo, 0.5f);
                            continue;
                        }
                        if (size > 20)
                        {
                            photo = SynUtils.getResizedBitmap(photo, 0.6f);
                            continue;
                        }
                        if (size > 10)
                        {
                            photo = SynUtils.getResizedBitmap(photo, 0.7f);
                            continue;
                        }
                        photo = SynUtils.getResizedBitmap(photo, 0.8f);
                    }
                    // The file goes to the external cache when external storage is mounted,
                    // otherwise to the internal cache. Both use the same name, so each pick
                    // overwrites the last file.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        File tmp_image_dir = appBean.getExternalCacheDir();
                        String tmp_image = "/tmp_image.png";
                        // path is set before the write, so if bitmapToFile throws, path is already
                        // set and the catch deletes the file.
                        path = tmp_image_dir.getCanonicalPath()+tmp_image;
                        SynUtils.bitmapToFile(photo, tmp_image_dir.getCanonicalPath(), tmp_image);
                    }
                    else
                    {
                        File tmp_image_dir = appBean.getCacheDir();
                        String tmp_image = "/tmp_image.png";
                        path = tmp_image_dir.getCanonicalPath()+tmp_image;
                        SynUtils.bitmapToFile(photo, tmp_image_dir.getCanonicalPath(), tmp_image);
                    }
                    // ChangePhotoThread gets the file's name and path; the handler deletes the
                    // file when the thread's result comes back.
                    String servUrl = AppConstant.REQUEST_MCSS_URL;
                    Map<String, Object> sourceMap = new HashMap<String, Object>();
                    sourceMap.put("key", "photo");
                    sourceMap.put("filename", SynUtils.getFileName(path));
                    sourceMap.put("path", path);
                    new ChangePhotoThread(handler, servUrl, sourceMap).start();
                    // The new photo appears at once, before the server answers; a failed upload
                    // only shows a toast and leaves this image in place.
                    ivMyPhoto.setImageBitmap(photo);
                } catch (Exception e) {
                    e.printStackTrace();
                    // path is static and never cleared here, so it is blank only if no pick has
                    // yet reached the save step; otherwise the file at path is deleted.
                    if (StringUtils.isBlank(path))
                    {
                        ToastManagerUtil.showMessageForButtomLong(getActivity(), "图片路径找不到,修改失败！");
                    }
                    else
                    {
                        SynUtils.deleteFile(path);
                        ToastManagerUtil.showMessageForButtomLong(getActivity(), "程序异常,修改失败！");
                    }
                }
            }
       }
    /**
     * 以下为自定义的方法
     *
     */
    @Override
    protected void initView()
    {
        // Each call inflates fresh popup views and looks up the page views again, so it must run
        // before initData, initListener and any setStatus call.
        layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewCheckPop = layoutInflater.inflate(R.layout.fragment_my_check_popup, null);
        viewSignPop = layoutInflater.inflate(R.layout.fragment_my_sign_popup, null);
        // Dialogs built on earlier views (and screen) are dropped; the popups build them on these.
        alertDialogSign = null;
        alertDialogCheck = null;

        tvSignPopTitle = (TextView)viewSignPop.findViewById(R.id.sign_pop_title);
        tvSignPopMsg = (TextView)viewSignPop.findViewById(R.id.sign_pop_msg);
        tvSignPopDate = (TextView)viewSignPop.findViewById(R.id.sign_pop_date);
        tvSignPopDesc = (TextView)viewSignPop.findViewById(R.id.sign_pop_desc);
        btnSignPopOk = (Button)viewSignPop.findViewById(R.id.sign_pop_ok);

        // 默认页和个人信息内容页布局
        lytInit = (LinearLayout)getActivity().findViewById(R.id.my_lyt_init);
        // These views belong to the fragment's layout but are found through the activity, which
        // works only while that layout is attached to it.
        ivMyPhoto = (CircleImageView)getActivity().findViewById(R.id.my_img_photo);
        tvName = (TextView)getActivity().findViewById(R.id.my_tv_name);
        tvUname = (TextView)getActivity().findViewById(R.id.my_tv_uname);
        etOldPasswd = (EditText)getActivity().findViewById(R.id.my_tv_old_password);
        etNewPasswd = (EditText)getActivity().findViewById(R.id.my_tv_new_password);
        etNewPasswdBak = (EditText)getActivity().findViewById(R.id.my_tv_new_password_bak);
        tvIntegral = (TextView)getActivity().findViewById(R.id.my_tv_integral);
        tvSignIntegral = (TextView)getActivity().findViewById(R.id.my_tv_sign_integral);
        tvSignInDays = (TextView)getActivity().findViewById(R.id.my_tv_sign_days);
        tvExchange = (TextView)getActivity().findViewById(R.id.my_tv_exchange);
        tvNotification = (TextView)getActivity().findViewById(R.id.my_tv_notification);

        lytUserInfo = (LinearLayout)getActivity().findViewById(R.id.my_lyt_userinfo);
        lytAbout = (LinearLayout)getActivity().findViewById(R.id.my_lyt_about);
        lytCollection = (LinearLayout)getActivity().findViewById(R.id.my_lyt_collection);
        lytCheck = (LinearLayout)getActivity().findViewById(R.id.my_lyt_check);
        tvIsUpdate = (TextView)getActivity().findViewById(R.id.my_tv_isupdate);

        btnSign = (Button)getActivity().findViewById(R.id.my_btn_sign);
        btnExit = (Button)getActivity().findViewById(R.id.my_btn_exit);
        btnUserInfoChange = (Button)getActivity().findViewById(R.id.my_userinfo_btn_ok);
        lytContentUserIfo = (LinearLayout)getActivity().findViewById(R.id.my_content_lyt_userinfo);
        imgBack = (ImageView)getActivity().findViewById(R.id.my_img_userinfo_back);
        // Only the exit button depends on status here; the password button is hidden by a blank
        // username instead.
        if (status == LOGIN_STATUS_FALSE)
        {
            btnExit.setVisibility(View.GONE);
        }
        // An isUpdate other than 1 shows the update marker, matching the onClick branch that opens
        // UpdateActivity.
        if (CacheBean.getClient().getIsUpdate() != 1)
        {
            tvIsUpdate.setVisibility(View.VISIBLE);
        }
        if (StringUtils.isBlank(CacheBean.getClient().getUsername()))
        {
            btnUserInfoChange.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData()
    {
        if (CacheBean.getClient().getUsername() != null)
        {
            tvUname.setText(CacheBean.getClient().getUsername());
        }
        else
        {
            tvUname.setText(R.string.my_tv_uname_defalut);
        }
        // Runs the same step as a sign tap. With LOGIN_STATUS_FALSE the login screen opens each
        // time the page is built, LOGIN_STATUS_TRUE becomes SIGN_STATUS_FALSE, SIGN_STATUS_FALSE
        // sends a sign request, and SIGN_STATUS_TRUE shows the signed popup.
        adjustmentStatus();
    }

    /**
     * lytInit and lytContentUserIfo get the listener too, but onClick has no branch for their ids,
     * so taps on their empty area do nothing.
     */
    @Override
    protected void initListener()
    {
        lytInit.setOnClickListener(this);
        ivMyPhoto.setOnClickListener(this);
        tvName.setOnClickListener(this);
        tvExchange.setOnClickListener(this);
        tvNotification.setOnClickListener(this);
        lytUserInfo.setOnClickListener(this);
        lytAbout.setOnClickListener(this);
        lytCollection.setOnClickListener(this);
        lytCheck.setOnClickListener(this);
        btnSign.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        btnUserInfoChange.setOnClickListener(this);
        btnSignPopOk.setOnClickListener(this);
        lytContentUserIfo.setOnClickListener(this);
        imgBack.setOnClickListener(this);
    }

    /**
     * The dialog is built once per initView and reused, so later calls only show it again with
     * the current popup field values.
     */
    private void popupSign(View view)
    {
        if (alertDialogSign == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            alertDialogSign = builder.create();
            alertDialogSign.setView(view, 0, 0, 0, 0);
        }
        alertDialogSign.show();
    }

    /**
     * Same build-once pattern as popupSign, used for the update-check popup view.
     */
    private void popupCheck(View view)
    {
        if (alertDialogCheck == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            alertDialogCheck = builder.create();
            alertDialogCheck.setView(view, 0, 0, 0, 0);
        }
        alertDialogCheck.show();
    }

    /**
     * alertDialogSign stays null until a sign popup has been built since the last initView.
     */
    private void closeDialogSign()
    {
        if (alertDialogSign != null)
        {
            alertDialogSign.cancel();
        }
    }

    /**
     * 获取最新状态
     *
     */
    private void adjustmentStatus()
    {
        // The cases follow the path not logged in, logged in, not signed, signed; a sign tap by a
        // logged-in user normally lands in one of the last two.
        String servUrl = null;
        switch (status)
        {
            // Not logged in: the photo stays disabled and the login screen opens.
            case LOGIN_STATUS_FALSE:
                ivMyPhoto.setClickable(false);
                ivMyPhoto.setEnabled(false);
                intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);
                break;
            // Logged in but sign state unknown: the state becomes SIGN_STATUS_FALSE without a
            // request, so the next tap signs.
            case LOGIN_STATUS_TRUE:
                ivMyPhoto.setClickable(true);
                ivMyPhoto.setEnabled(true);
                setStatus(SIGN_STATUS_FALSE);
                break;

            case SIGN_STATUS_FALSE:
                // The state becomes signed before SignThread is started, so a second tap shows the
                // popup and never sends a second sign request; a failed request sets it back.
                setStatus(SIGN_STATUS_TRUE);
                btnSign.setText("已签到");
                servUrl = AppConstant.REQUEST_MCSS_URL;
                new SignThread(handler, servUrl, null).start();
                break;

            // Already signed: no request is sent; only the popup appears, with the title, date and
            // points stored earlier.
            case SIGN_STATUS_TRUE:
                tvSignPopMsg.setText("已签到");
                popupSign(viewSignPop);
                break;
        }
    }

    /**
     * 清空默认数据
     *
     */
    private void clearData()
    {
        // Each field returns to its default, and setStatus also resets the sign button, so this
        // call alone leaves the page logged out; the cookies held by appBean are cleared last.
        ivMyPhoto.setImageDrawable(getResources().getDrawable(R.drawable.my_photo));
        tvName.setText(R.string.my_tv_name_defalut);
        tvIntegral.setText(R.string.my_tv_integral_defalut);
        tvSignIntegral.setText(R.string.my_tv_sign_integral_defalut);
        tvSignInDays.setText(R.string.my_tv_day_defalut);
        setStatus(LOGIN_STATUS_FALSE);
        appBean.clearCookies();
    }

    /**
     * 监听登陆返回的数据
     */
    private void setDataOfLogin(Map<String, Object> source)
    {
        // The data must contain signInStatus, compared as the string "1". Any other value leaves
        // status and the popup fields as they were.
        if (source.get("signInStatus").equals("1"))
        {
            SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
            setStatus(SIGN_STATUS_TRUE);
            btnSign.setText("已签到");
            // A signInDays of 5 puts 5 into the title; the date line is the device's current date
            // in the yyyy.MM.dd pattern.
            tvSignPopTitle.setText("已连续签到" + source.get("signInDays") + "天");
            tvSignPopMsg.setText("已签到");
            tvSignPopDate.setText(df.format(new Date()));
            tvSignPopDesc.setText("明天签到可以获得 " + source.get("signInScore") + " 积分");
        }
        // The photo is fetched through the server's getImage URL, with the stored image path as
        // imgUrl. A blank photo keeps the current image.
        if (StringUtils.isNotBlank((String)source.get("photo")))
        {
            new ImageLoader()
                    .displayImageForSrc(AppConstant.REQUEST_MCSS_URL + "/getImage" + "?imgUrl="
                                    + source.get("photo"), ivMyPhoto);
        }
        // String.valueOf writes "null" for any key the data lacks.
        tvName.setText(String.valueOf(source.get("nickname")));
        tvIntegral.setText(String.valueOf(source.get("score")));
        tvSignIntegral.setText(String.valueOf(source.get("signInScore")));
        tvSignInDays.setText(String.valueOf(source.get("signInDays")));
    }

    /**
     * 监听签到信息
     */
    private void setDataOfSign(Map<String, Object> source)
    {
        // Unlike setDataOfLogin, this takes the next day's score from nextScore, also puts it into
        // the sign points label, and opens the popup right away.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
        setStatus(SIGN_STATUS_TRUE);
        btnSign.setText("已签到");
        tvSignPopTitle.setText("已连续签到" + source.get("signInDays") + "天");
        tvSignPopMsg.setText("签到成功");
        tvIntegral.setText(String.valueOf(source.get("score")));
        tvSignIntegral.setText(String.valueOf(source.get("nextScore")));
        tvSignInDays.setText(String.valueOf(source.get("signInDays")));
        tvSignPopDate.setText(df.format(new Date()));
        tvSignPopDesc.setText("明天签到可以获得 " + source.get("nextScore") + " 积分");
        popupSign(viewSignPop);
    }
}
