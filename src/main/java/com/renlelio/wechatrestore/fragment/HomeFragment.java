package com.renlelio.wechatrestore.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.navigation.fragment.NavHostFragment;

import com.renlelio.wechatrestore.ChatActivity;
import com.renlelio.wechatrestore.R;
import com.renlelio.wechatrestore.b.UserManager;
import com.renlelio.wechatrestore.dialog.RestoreFileTypeDialog;
import com.renlelio.wechatrestore.e.CensusReporter;
import com.renlelio.wechatrestore.utils.BannerImageLoader;
import com.renlelio.wechatrestore.utils.BrandChecker;
import com.renlelio.wechatrestore.widgets.HeaderBar;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen with restore entry buttons, an image banner, and a notice flipper refreshed by
 * polling.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private String param1;
    private String param2;
    View rootView = null;
    private final Timer timer = new Timer();
    private TimerTask pollTask;

    /**
     * Values go through setArguments so they survive fragment recreation. onCreate reads them back
     * under the same keys.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        HeaderBar mHeaderBar = view.findViewById(R.id.mHeaderBar);
        // The header's right view is routed through onClick, where the chat case matches its id.
        mHeaderBar.getRightView().setOnClickListener(this);
        rootView = view;
        View mMessageBtn = view.findViewById(R.id.mMessageBtn);
        View mImageBtn = view.findViewById(R.id.mImageBtn);
        View mVideoBtn = view.findViewById(R.id.mVideoBtn);
        View mVoiceBtn = view.findViewById(R.id.mVoiceBtn);
        View mServiceBtn = view.findViewById(R.id.mServiceBtn);
        View mFriendBtn = view.findViewById(R.id.mFriendBtn);
        View mFileBtn = view.findViewById(R.id.mFileBtn);
        // On unlisted brands the message and friend entries are hidden. onClick checks the brand
        // again and shows a notice instead.
        if (!BrandChecker.isListedBrand()) {
            mMessageBtn.setVisibility(View.GONE);
            mFriendBtn.setVisibility(View.GONE);
        }
        mMessageBtn.setOnClickListener(this);
        mImageBtn.setOnClickListener(this);
        mVideoBtn.setOnClickListener(this);
        mVoiceBtn.setOnClickListener(this);
        mServiceBtn.setOnClickListener(this);
        mFriendBtn.setOnClickListener(this);
        mFileBtn.setOnClickListener(this);

        Banner banner = rootView.findViewById(R.id.mBanner);
        ArrayList<String> images = new ArrayList<>();
        images.add("https://cdn.example/Carousel/Carousel_1.jpg");
        images.add("https://cdn.example/Carousel/Carousel_2.jpg");
        //设置图片加载器
        banner.setImageLoader(new BannerImageLoader())
                //设置图片集合
                .setImages(images)
                //设置自动轮播
                .isAutoPlay(true)
                //设置轮播时间
                .setDelayTime(5000)
                //设置指示器位置（当banner模式中有指示器时）
                .setIndicatorGravity(6)
                //banner设置方法全部调用完毕时最后调用
                .start();

        // Polling starts with the view. The first fetch runs immediately, then every 30 s on this
        // fragment's timer.
        startPolling();
    }

    /**
     * Restore entries start a background profile refresh and then navigate straight away, without
     * waiting for it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mMessageBtn:
                if (BrandChecker.isListedBrand()) {
                    UserManager.getInstance().fetchUserInfo();
                    // This must be set before navigating, because the friend entry reaches the
                    // same tip screen with type 2.
                    UserManager.getInstance().setRestoreType(1);
                    NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoreTipFragment);
                    CensusReporter.recordCensus(CensusReporter.buttonType, "mMessageBtn", "");
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle("提示")
                            .setMessage("您的机型尚未适配，不可查看聊天记录，您可查看视频、图片")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", null)
                            .create().show();
                }

                break;
            case R.id.mImageBtn:
                UserManager.getInstance().fetchUserInfo();
                NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoreImageFragment);
                CensusReporter.recordCensus(CensusReporter.buttonType, "mImageBtn", "");
                break;
            case R.id.mVideoBtn:
                UserManager.getInstance().fetchUserInfo();
                NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoreVideoFragment);
                CensusReporter.recordCensus(CensusReporter.buttonType, "mVideoBtn", "");
                break;
            case R.id.mVoiceBtn:
                UserManager.getInstance().fetchUserInfo();
                NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoreVoiceFragment);
                CensusReporter.recordCensus(CensusReporter.buttonType, "mVoiceBtn", "");
                break;
            case R.id.mFileBtn:
                UserManager.getInstance().fetchUserInfo();

                RestoreFileTypeDialog.Companion.create().showDialog(getChildFragmentManager());
                CensusReporter.recordCensus(CensusReporter.buttonType, "mFileBtn", "");
                break;
            case R.id.mFriendBtn:
                if (BrandChecker.isListedBrand()) {
                    UserManager.getInstance().fetchUserInfo();
                    UserManager.getInstance().setRestoreType(2);

                    NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoreTipFragment);

                    // Reported under the name mFriendsBtn, which differs from the view id
                    // mFriendBtn.
                    CensusReporter.recordCensus(CensusReporter.buttonType, "mFriendsBtn", "");
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle("提示")
                            .setMessage("您的机型尚未适配，不可查看聊天记录，您可查看视频、图片")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", null)
                            .create().show();
                }
                break;
            // The service button and the header's right view both open the chat screen.
            case R.id.mServiceBtn:
            case R.id.mRightTv:
                Intent intent = new Intent();
                intent.setClass(getContext(), ChatActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    private void startPolling() {

        // This handler is created during onViewCreated on the main thread, so showRecords runs
        // there and can update views.
        @SuppressLint("HandlerLeak")
        final Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 6) {
                    showRecords(msg.obj.toString());
                }
            }
        };

        // Each timer tick starts a separate thread for the request. A non-200 response or an
        // exception skips that tick.
        pollTask = new TimerTask() {
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpClient client = new DefaultHttpClient();
                        String url = "https://app-server.example/api/Carousel/getRecoveryRecord";
                        HttpGet get = new HttpGet(url);
                        try {
                            HttpResponse response = client.execute(get);
                            if (response.getStatusLine().getStatusCode() == 200) {
                                HttpEntity entity = response.getEntity();
                                String result = EntityUtils.toString(entity, "utf-8");
                                Message msg = new Message();
                                msg.what = 6;
                                msg.obj = result.toString();
                                messageHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            client.getConnectionManager().shutdown();
                        }
                    }
                }

                ).start();
            }
        };
        //每隔30s执行一次
        timer.schedule(pollTask, 0, 1000 * 30);
    }

    /** Polling stops with the view; the next onViewCreated schedules it again on the same timer. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pollTask.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Each successful poll appends one notice row per record. Rows already in the flipper are left
     * in place, and a code other than "200" adds nothing.
     */
    private void showRecords(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getString("code").equals("200")) {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray record = data.getJSONArray("record");
                ViewFlipper viewFlipper = rootView.findViewById(R.id.mViewFlipper);
                for (int i = 0; i < record.length(); i++) {
                    // Every record must be an object with string info and time. A bad entry ends
                    // the loop and keeps the rows added before it.
                    JSONObject object = (JSONObject) record.get(i);
                    View view = View.inflate(getContext(), R.layout.layout_notice, null);
                    TextView mNoticeContent = view.findViewById(R.id.mNoticeContent);
                    TextView mNoticeTime = view.findViewById(R.id.mNoticeTime);
                    mNoticeContent.setText(object.getString("info"));
                    mNoticeTime.setText(object.getString("time"));
                    viewFlipper.addView(view);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
