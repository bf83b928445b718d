/*
 * Home screen whose buttons each lead to a feature: the QR code and NFC entries start their scan
 * activities at once, while lucky and prize start IntegralActivity on a chosen tab. Collection and
 * history are switched through MainActivity's static handler rather than by starting an activity
 * here. Every button but the two scan entries first checks for a network connection, and
 * collection and history also check for a logged-in user. One instance is kept by getInstance
 * until releaseInstance clears it, and the views are found in the activity once it is created,
 * then bound to this fragment's click handler.
 */
package com.dev.letmecheck.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.NFCActivity;
import com.dev.letmecheck.activity.ScanActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseFragment;
import com.dev.letmecheck.entity.SysItem;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 首页
 *
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private static HomeFragment instance = null;
    /**
     * Static, so the list is shared through the class rather than held by each instance.
     */
    public static List<SysItem> sysItemList = new ArrayList<SysItem>();

    private LinearLayout lytQRCodeScan;
    private LinearLayout lytNFCScan;
    private ImageButton imgbtnQRcodeScan;
    private ImageButton imgbtnNFCScan;
    private ImageButton imgbtnLucky;
    private ImageButton imgbtnPrize;
    private ImageButton imgbtnCollection;
    private ImageButton imgbtnHistory;
    /**
     * Reused for each click; every case that opens an activity builds a fresh Intent here.
     */
    private Intent intent;

    public synchronized static HomeFragment getInstance() {
        if (instance == null) {
            instance = new HomeFragment();
        }
        return instance;
    }

    public static void releaseInstance() {
        instance = null;
    }

    public HomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The views live in the activity's layout, so they are looked up only once the activity is
        // created, and listeners are attached after that.
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        initListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_lyt_qrcode_scan:
            // The row layout and its image button share one case, so a tap on either opens the
            // same scanner; the NFC pair below works the same way.
            case R.id.home_imgbtn_qrcode_scan:
                intent = new Intent(getActivity(), ScanActivity.class);
                startActivity(intent);
                break;
            case R.id.home_lyt_nfc_scan:
            case R.id.home_imgbtn_nfc_scan:
                intent = new Intent(getActivity(), NFCActivity.class);
                startActivity(intent);
                break;
            case R.id.home_imgbtn_lucky:
            {
                // Lucky and prize need a network connection; without one, a short centred toast is
                // shown and nothing opens. The two differ only in the select extra, the lucky or gift tab.
                if (!SynUtils.isNetworkConnected(getActivity())) {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                } else {
                    intent = new Intent(getActivity(), IntegralActivity.class);
                    intent.putExtra("select", AppConstant.LUCKY_FRAGMENT_CODE);
                    startActivity(intent);
                    break;
                }
                break;
            }
            case R.id.home_imgbtn_prize: {
                if (!SynUtils.isNetworkConnected(getActivity())) {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                } else {
                    intent = new Intent(getActivity(), IntegralActivity.class);
                    intent.putExtra("select", AppConstant.GIFT_FRAGMENT_CODE);
                    startActivity(intent);
                    break;
                }
                break;
            }
            case R.id.home_imgbtn_collection: {
                if (!SynUtils.isNetworkConnected(getActivity())) {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                } else {
                    // Collection and history also need a logged-in user. isBlank treats a null,
                    // empty or whitespace-only username as logged out, which sends MY_FRAGMENT to
                    // MainActivity.handler and asks the user to log in. Otherwise COLLECTION_FRAGMENT
                    // or HISTORY_FRAGMENT is sent instead of starting an activity here.
                    if (StringUtils.isBlank(CacheBean.getClient().getUsername())) {
                        MainActivity.handler.sendEmptyMessage(MainActivity.MY_FRAGMENT);
                        ToastManagerUtil.showMessageForButtomShort(getActivity(), "请先登录");
                    } else {
                        MainActivity.handler.sendEmptyMessage(MainActivity.COLLECTION_FRAGMENT);
                        break;
                    }
                }
                break;
            }
            case R.id.home_imgbtn_history: {
                // Same checks and login prompt as collection; a logged-in user gets
                // HISTORY_FRAGMENT sent instead.
                if (!SynUtils.isNetworkConnected(getActivity())) {
                    ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
                } else {
                    if (StringUtils.isBlank(CacheBean.getClient().getUsername())) {
                        MainActivity.handler.sendEmptyMessage(MainActivity.MY_FRAGMENT);
                        ToastManagerUtil.showMessageForButtomShort(getActivity(), "请先登录");
                    } else {
                        MainActivity.handler.sendEmptyMessage(MainActivity.HISTORY_FRAGMENT);
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    protected void initView() {
        // Found through getActivity(), so this needs the fragment's view to be in the activity, as
        // it is by onActivityCreated.
        lytQRCodeScan = (LinearLayout) getActivity().findViewById(R.id.home_lyt_qrcode_scan);
        lytNFCScan = (LinearLayout) getActivity().findViewById(R.id.home_lyt_nfc_scan);
        imgbtnQRcodeScan = (ImageButton) getActivity().findViewById(R.id.home_imgbtn_qrcode_scan);
        imgbtnNFCScan = (ImageButton) getActivity().findViewById(R.id.home_imgbtn_nfc_scan);
        imgbtnLucky = (ImageButton) getActivity().findViewById(R.id.home_imgbtn_lucky);
        imgbtnPrize = (ImageButton) getActivity().findViewById(R.id.home_imgbtn_prize);
        imgbtnCollection = (ImageButton) getActivity().findViewById(R.id.home_imgbtn_collection);
        imgbtnHistory = (ImageButton) getActivity().findViewById(R.id.home_imgbtn_history);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        // All eight views share this fragment's onClick, which tells them apart by view id.
        lytQRCodeScan.setOnClickListener(this);
        lytNFCScan.setOnClickListener(this);
        imgbtnQRcodeScan.setOnClickListener(this);
        imgbtnNFCScan.setOnClickListener(this);
        imgbtnLucky.setOnClickListener(this);
        imgbtnPrize.setOnClickListener(this);
        imgbtnCollection.setOnClickListener(this);
        imgbtnHistory.setOnClickListener(this);
    }

}
