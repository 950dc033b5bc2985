/*
 * Runs a purchase screen for restore services. On view creation it starts a goods-list request and
 * a recovery-record poll every 30 seconds, each on a background thread that posts its HTTP body as
 * a Message to messageHandler, so all parsing and view updates happen on the main thread. Clicks
 * write selectedGoodsId, payType and payMethod. Once the agreement dialog is accepted, createOrder
 * reads those values, and the order response then selects in-app Alipay, in-app WeChat payment or
 * a QR code dialog. The timer and an RxBus subscription are released in onDestroy.
 */
package com.renlelio.wechatrestore.fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.Navigation;

import com.alipay.sdk.app.PayTask;
import com.renlelio.wechatrestore.R;
import com.renlelio.wechatrestore.e.CensusReporter;
import com.renlelio.wechatrestore.dialog.QRCodeDialog;
import com.renlelio.wechatrestore.dialog.TipsDialog;
import com.renlelio.wechatrestore.event.SingleValue;
import com.renlelio.wechatrestore.model.GoodData;
import com.renlelio.wechatrestore.model.WxRequestData;
import com.renlelio.wechatrestore.b.UserManager;
import com.renlelio.wechatrestore.utils.BrandChecker;
import com.renlelio.wechatrestore.utils.PayResult;
import com.renlelio.wechatrestore.utils.QrCodeUtils;
import com.renlelio.wechatrestore.utils.RxBus;
import com.renlelio.wechatrestore.widgets.HeaderBar;
import com.google.gson.GsonBuilder;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Abandon-recovery warnings, one per kind of data. initViews picks one by parsing the param1
     * argument as an index. A missing or non-numeric value throws NumberFormatException there, and
     * a number outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] recoveryTips = new String[]{"如果没有及时恢复，误删的微信聊天数据会被系统碎片覆盖掉造成永久丢失。数据无价，尽快恢复，确定要放弃恢复？",
            "如果没有及时恢复，误删的图片会被系统碎片覆盖造成永久丢失。数据无价，尽快恢复，确定要要放弃恢复嘛？",
            "如果没有及时恢复，误删的视频会被系统碎片覆盖造成永久丢失。数据无价，尽快恢复，确定要要放弃恢复嘛？",
            "如果没有及时恢复，误删的微信好友数据会被系统碎片覆盖造成永久丢失。数据无价，尽快恢复，确定要要放弃恢复嘛？",
            "如果没有及时恢复，误删的语音数据会被系统碎片覆盖造成永久丢失。数据无价，尽快恢复，确定要要放弃恢复嘛？",
            "如果没有及时恢复，误删的文件数据会被系统碎片覆盖造成永久丢失。数据无价，尽快恢复，确定要要放弃恢复嘛？"
    };

    /**
     * Three product rows in reverse list order: onClick and bindGoodsPrices map option1 to
     * goodsList index 2, option2 to index 1 and option3 to index 0.
     */
    View option1View;
    View option2View;
    View option3View;
    /**
     * Four payment rows, paired in onClick with checkPay1 to checkPay4 as WeChat app, WeChat scan,
     * Alipay app and Alipay scan.
     */
    View payWechatView;
    View payAliView;
    View payWechatSweepCodeView;
    View payAliSweepCodeView;

    /**
     * These boxes only mirror the current choice. onClick and bindGoodsPrices tick and clear them
     * by hand, and their checked state is never read back, so the fields below are the real
     * selection.
     */
    CheckBox checkOption1, checkOption2, checkOption3;
    CheckBox checkPay1, checkPay2, checkPay3, checkPay4;

    /**
     * Taken from the param1 argument and used only to choose the recoveryTips entry.
     */
    private String recoveryIndex;
    private String extraArg;

    private IWXAPI wxApi;

    private int retryLimit = 100;
    /**
     * Goods id sent to the create-order request. The value 0 means no product may be bought, and
     * createOrder refuses it. selectDefaultPayment resets it to 3, and bindGoodsPrices overwrites
     * it once the server list has arrived.
     */
    private int selectedGoodsId = 3; // 默认为3
    /**
     * Sent as the type query parameter, either alipay or wechat. selectDefaultPayment replaces
     * this initial value with wechat before any click.
     */
    private String payType = "alipay"; // 默认alipay
    /**
     * Sent as the method parameter, app or scan. handlePayResponse does not read it; it tells the
     * flows apart by the response text alone.
     */
    private String payMethod = "app"; // 默认app式

    /**
     * Drives fetchRecoveryRecord. Every initViews call schedules one more task on this timer.
     * onDestroy cancels it, after which it accepts no new tasks.
     */
    private final Timer pollTimer = new Timer();
    /**
     * Filled by parseGoodsList in server order and read only by fixed indexes 0 to 2. At least
     * three goods must have arrived before bindGoodsPrices runs or an option row is clicked;
     * before that, a click throws IndexOutOfBoundsException. Entries are appended and never
     * cleared.
     */
    private List<GoodData> goodsList = new ArrayList<>();

    /**
     * Kept so that messageHandler callbacks, which run after onViewCreated, can look up the price
     * texts and the ViewFlipper.
     */
    View rootView = null;
    /**
     * Holds the RxBus subscription. It is cleared in onDestroy, so it stays active for the whole
     * fragment lifetime, not just the view's.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Built in initViews and shown both from the header's left button and from the hardware back
     * key handled in onResume.
     */
    private TipsDialog recoveryTipsDialog = null;
    /**
     * Stands between the pay button and the order: only its right button reaches createOrder.
     */
    private TipsDialog agreementDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read once here. Without them recoveryIndex stays null and initViews fails
        // when it parses it.
        if (getArguments() != null) {
            recoveryIndex = getArguments().getString("param1");
            extraArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_pay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Set before any network result can be handled: the worker threads started in initViews
        // deliver through the main looper, which cannot process their messages until this method
        // returns.
        rootView = view;
        initViews(view);
        // 加载默认支付方式
        selectDefaultPayment();

        checkPermissions();
        view.findViewById(R.id.btn_alipay).setOnClickListener(this);
        // Delivers SingleValue events on the main thread for as long as the fragment exists. The
        // callback uses the view captured here, not the current getView().
        Disposable rxDisposable = RxBus.INSTANCE
                .toObservable(SingleValue.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SingleValue>() {
                    @Override
                    public void accept(SingleValue singleValue) throws Exception {
                        // Whatever the value, user info is refetched below; only value 0 also
                        // leaves the screen.
                        if (singleValue.getValue() == 0) {
                            Navigation.findNavController(view).navigateUp();
                        }
                        UserManager.getInstance().fetchUserInfo();

                    }
                });
        disposables.add(rxDisposable);
    }

    /**
     * Overrides the field initialisers: payType becomes wechat while payMethod stays app, and the
     * goods id returns to 3 until the goods list replaces it.
     */
    private void selectDefaultPayment() {
        payType = "wechat";
        selectedGoodsId = 3;
    }

    /**
     * Starts both network loads before any view lookup. Their results reach the views only via
     * messageHandler on the main thread, so the lookups and dialog setup below always finish
     * first.
     */
    private void initViews(View root) {
        startPolling();
        loadGoodsList();
        HeaderBar headerBar = root.findViewById(R.id.headerBar);
        headerBar.getLeftView().setOnClickListener(this);

        option1View = root.findViewById(R.id.mOption1);
        option2View = root.findViewById(R.id.mOption2);
        option3View = root.findViewById(R.id.mOption3);

        payWechatView = root.findViewById(R.id.mPayWechat);
        payWechatSweepCodeView = root.findViewById(R.id.mPayWechatSweepCode);
        payAliView = root.findViewById(R.id.mPayAli);
        payAliSweepCodeView = root.findViewById(R.id.mPayAliSweepCode);

        option1View.setOnClickListener(this);
        option2View.setOnClickListener(this);
        option3View.setOnClickListener(this);
        payWechatView.setOnClickListener(this);
        payWechatSweepCodeView.setOnClickListener(this);
        payAliView.setOnClickListener(this);
        payAliSweepCodeView.setOnClickListener(this);

        checkOption1 = root.findViewById(R.id.mCheckOption1);
        checkOption2 = root.findViewById(R.id.mCheckOption2);
        checkOption3 = root.findViewById(R.id.mCheckOption3);

        checkPay1 = root.findViewById(R.id.mCheckPay1);
        checkPay2 = root.findViewById(R.id.mCheckPay2);
        checkPay3 = root.findViewById(R.id.mCheckPay3);
        checkPay4 = root.findViewById(R.id.mCheckPay4);

        TextView signTextView = root.findViewById(R.id.vSignText);
        // Html.fromHtml colours only the agreement words. A click on this text is handled in
        // onClick, which navigates to the sign page.
        signTextView.setText(Html.fromHtml("点击\"确认支付\"按钮，即表示同意<font color='#45AA28' > 会员用户协议</font>"));
        signTextView.setOnClickListener(this);

        // The content is chosen by Integer.valueOf(recoveryIndex). For example, param1 "1" selects
        // the second warning in recoveryTips.
        recoveryTipsDialog = TipsDialog.Companion.newInstance()
                .setContent(recoveryTips[Integer.valueOf(recoveryIndex)])
                .setLeftText("放弃恢复")
                .setLeftColor(R.color.common_gray)
                .setRightText("继续恢复")
                .setRightColor(R.color.common_blue_light)
                .setOnClickListener(new TipsDialog.OnClickListener() {
                    @Override
                    public void onLeftClick(Dialog dialog) {
                        // Leaves this screen via getView(), so the tap must come while the
                        // fragment still has a view.
                        Navigation.findNavController(getView()).navigateUp();
                    }

                    @Override
                    public void onRightClick(Dialog dialog) {
                        // Continuing only closes the dialog and keeps the current selection.
                        dialog.dismiss();
                    }
                });

        agreementDialog = TipsDialog.Companion.newInstance()
                .setTitle("注意")
                .setContent("1、所有能回的聊天信息已经全部展示，购买成功后将显示被***覆盖的内容。\r\n2、付费与否不会影响图片视屏的清晰程度和文件大小")
                .setLeftText("取消")
                .setLeftColor(R.color.common_gray)
                .setRightText("同意")
                .setRightColor(R.color.common_blue_light)
                .setOnClickListener(new TipsDialog.OnClickListener() {
                    @Override
                    public void onLeftClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightClick(Dialog dialog) {
                        // The census event is recorded before createOrder, which may still refuse
                        // a goods id of 0. The event therefore counts confirmations, not orders
                        // actually sent.
                        CensusReporter.recordCensus(CensusReporter.buttonType, "mPayBtn", "");
                        createOrder();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Wraps fetchRecoveryRecord in a TimerTask. The task runs on the Timer thread and only starts
     * another worker thread, so the timer itself never waits on the network.
     */
    private void startPolling() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                fetchRecoveryRecord();
            }
        };
        // Delay 0 fetches immediately; then the period 1000 * 30 = 30000 ms repeats every 30
        // seconds until pollTimer is cancelled.
        pollTimer.schedule(timerTask, 0, 1000 * 30);
    }

    private static void showDialog(Context context, String msg) {
        // Passes a null dismiss listener, so closing the dialog triggers nothing further.
        showAlertDialog(context, msg, null);
    }

    private static void showAlertDialog(Context context, String msg, DialogInterface.OnDismissListener onDismiss) {
        // The positive button has a null click listener, so tapping it only closes the dialog.
        new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(
                R.string.confirm, null)
                .setOnDismissListener(onDismiss).show();
    }

    private static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 权限管理
     */
    private void checkPermissions() {
        // Asks for both permissions together when either one is missing. The answer arrives in
        // onRequestPermissionsResult under request code 1002.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);
        }
    }

    /**
     * 处理权限管理结果
     *
     * @param requestCode  请求权限码
     * @param permissions  申请的权限
     * @param grantResults 每个申请权限的结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1002 is handled. An empty result array, which Android uses for an interrupted
        // request, is reported as rejected.
        if (requestCode == 1002) {
            //请求权限的结果
            if (grantResults.length == 0) {
                showToast(getContext(), getString(R.string.permission_rejected));
            } else {
                for (int result : grantResults) {
                    // The first denial reports rejection and returns, so the granted toast appears
                    // only when every entry is PERMISSION_GRANTED.
                    if (result == PackageManager.PERMISSION_DENIED) {
                        showToast(getContext(), getString(R.string.permission_rejected));
                        return;
                    }
                }
                showToast(getContext(), getString(R.string.permission_granted));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for every view that registered this listener. Each payment branch
        // ticks one checkPay box, clears the other three and sets payType and payMethod. Each
        // option branch turns its own row yellow, greys the other two and copies that product's
        // id.
        int i = v.getId();
        if (i == R.id.btn_alipay) {
            // The pay button never orders directly; the agreement dialog must be accepted first.
            agreementDialog.showDialog(getChildFragmentManager());
        } else if (i == R.id.mPayWechat) {
            checkPay1.setChecked(true);
            checkPay2.setChecked(false);
            checkPay3.setChecked(false);
            checkPay4.setChecked(false);
            payType = "wechat";
            payMethod = "app";
        } else if (i == R.id.mPayWechatSweepCode) {
            checkPay1.setChecked(false);
            checkPay2.setChecked(true);
            checkPay3.setChecked(false);
            checkPay4.setChecked(false);
            payType = "wechat";
            payMethod = "scan";
        } else if (i == R.id.mPayAli) {
            checkPay1.setChecked(false);
            checkPay2.setChecked(false);
            checkPay3.setChecked(true);
            checkPay4.setChecked(false);
            payType = "alipay";
            payMethod = "app";
        } else if (i == R.id.mPayAliSweepCode) {
            checkPay1.setChecked(false);
            checkPay2.setChecked(false);
            checkPay3.setChecked(false);
            checkPay4.setChecked(true);
            payType = "alipay";
            payMethod = "scan";
        } else if (i == R.id.mOption1) {
            v.setBackgroundResource(R.drawable.border_shape_yellow);
            option2View.setBackgroundResource(R.drawable.border_shape_gray);
            option3View.setBackgroundResource(R.drawable.border_shape_gray);
            checkOption1.setChecked(true);
            checkOption2.setChecked(false);
            checkOption3.setChecked(false);
            // Option1 uses index 2. For example, with a list [A, B, C] in server order, this sets
            // C's id.
            selectedGoodsId = goodsList.get(2).getId();
        } else if (i == R.id.mOption2) {
            v.setBackgroundResource(R.drawable.border_shape_yellow);
            option1View.setBackgroundResource(R.drawable.border_shape_gray);
            option3View.setBackgroundResource(R.drawable.border_shape_gray);
            checkOption2.setChecked(true);
            checkOption1.setChecked(false);
            checkOption3.setChecked(false);
            selectedGoodsId = goodsList.get(1).getId();
        } else if (i == R.id.mOption3) {
            v.setBackgroundResource(R.drawable.border_shape_yellow);
            option1View.setBackgroundResource(R.drawable.border_shape_gray);
            option2View.setBackgroundResource(R.drawable.border_shape_gray);
            checkOption3.setChecked(true);
            checkOption1.setChecked(false);
            checkOption2.setChecked(false);
            selectedGoodsId = goodsList.get(0).getId();
        } else if (i == R.id.vSignText) {
            // Opens the agreement page through the navigation action from the main fragment.
            NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_netSign);
        } else if (i == R.id.mLeftIv) {
            // 标题栏左侧按钮
            recoveryTipsDialog.showDialog(getChildFragmentManager());
        }
    }

    /**
     * Runs on the main thread after parseGoodsList has filled goodsList. It writes each row's
     * price and description, then chooses the selection from the user's restore type: 3 dims and
     * disables every row and sets id 0; 2 shows only option3; 1 shows only option2; 0 selects
     * option1. Any other type keeps the index-2 id set at the start. The brand check at the end
     * can replace all of this.
     */
    private void bindGoodsPrices(){
        // Default for restore types outside 0 to 3; each matching branch below overwrites it.
        selectedGoodsId = goodsList.get(2).getId();

        TextView allPriceTv = rootView.findViewById(R.id.textView4);
        // getGoods_price is a double, so String.valueOf renders 9.9 as "9.9" and 10 as "10.0".
        allPriceTv.setText(String.valueOf(goodsList.get(2).getGoods_price()));
        TextView allDescTv = rootView.findViewById(R.id.textView2);
        allDescTv.setText(Html.fromHtml("永久恢复微信的<font color='#333333' font-weight='bold'> 聊天记录、通讯录、视频、图片、文件和语音</font> 等"));

        TextView chatPriceTv = rootView.findViewById(R.id.textView5);
        chatPriceTv.setText(String.valueOf(goodsList.get(1).getGoods_price()));
        TextView chatDescTv = rootView.findViewById(R.id.textView6);
        chatDescTv.setText(Html.fromHtml("永久恢复微信的<font color='#333333' weight='bold'> 聊天记录</font>"));

        TextView mediaPriceTv = rootView.findViewById(R.id.textView7);
        mediaPriceTv.setText(String.valueOf(goodsList.get(0).getGoods_price()));
        TextView mediaDescTv = rootView.findViewById(R.id.textView8);
        mediaDescTv.setText(Html.fromHtml("永久恢复微信的<font color='#333333' weight='bold'> 通讯录、视频、图片、文件和语音</font>"));

        int resType = UserManager.getInstance().getRestoreType();
        // With type 3 no row can be clicked, so selectedGoodsId stays at the value this method
        // leaves.
        if (resType == 3) {
            option1View.setAlpha(0.5f);
            option1View.setClickable(false);
            option2View.setAlpha(0.5f);
            option2View.setClickable(false);
            option3View.setAlpha(0.5f);
            option3View.setClickable(false);

            checkOption1.setChecked(false);
            checkOption2.setChecked(false);
            checkOption3.setChecked(false);

            // Zero is the value createOrder checks, so confirming shows a toast instead of
            // contacting the server.
            selectedGoodsId = 0;
        } else if (resType == 2) {
            option1View.setVisibility(View.GONE);
            option2View.setVisibility(View.GONE);

            checkOption1.setChecked(false);
            checkOption2.setChecked(false);
            checkOption3.setChecked(true);

            option1View.setBackgroundResource(R.drawable.border_shape_gray);
            option2View.setBackgroundResource(R.drawable.border_shape_gray);
            option3View.setBackgroundResource(R.drawable.border_shape_yellow);

            selectedGoodsId = goodsList.get(0).getId();
        } else if (resType == 1) {
            option1View.setVisibility(View.GONE);
            option3View.setVisibility(View.GONE);

            checkOption1.setChecked(false);
            checkOption2.setChecked(true);
            checkOption3.setChecked(false);

            option1View.setBackgroundResource(R.drawable.border_shape_gray);
            option2View.setBackgroundResource(R.drawable.border_shape_yellow);
            option3View.setBackgroundResource(R.drawable.border_shape_gray);

            selectedGoodsId = goodsList.get(1).getId();
        }else if (resType == 0){
            checkOption1.setChecked(true);
            checkOption2.setChecked(false);
            checkOption3.setChecked(false);

            option1View.setBackgroundResource(R.drawable.border_shape_yellow);
            option2View.setBackgroundResource(R.drawable.border_shape_gray);
            option3View.setBackgroundResource(R.drawable.border_shape_gray);

            selectedGoodsId = goodsList.get(2).getId();
        }

        // 仅显示选项3
        if (!BrandChecker.isListedBrand()){
            option1View.setVisibility(View.GONE);
            option2View.setVisibility(View.GONE);

            checkOption1.setChecked(false);
            checkOption2.setChecked(false);
            checkOption3.setChecked(true);

            option1View.setBackgroundResource(R.drawable.border_shape_gray);
            option2View.setBackgroundResource(R.drawable.border_shape_gray);
            option3View.setBackgroundResource(R.drawable.border_shape_yellow);

            selectedGoodsId = goodsList.get(0).getId();
        }
    }

    /**
     * Calls the Alipay SDK's payV2 on a new thread and hands its result map to messageHandler as
     * what 1, so the main thread never waits for the payment.
     */
    public void startAlipay(final String payInfo) {
        if (TextUtils.isEmpty("YOUR_ALIPAY_APP_ID")) {
            showDialog(getContext(), getString(R.string.error_missing_appid_rsa_private));
            return;
        }
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
                // The map is passed unchanged to PayResult in messageHandler, which reads
                // resultStatus and memo from it.
                Map<String, String> result = alipay.payV2(payInfo, true);
                Log.i("msp", result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                messageHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Registers the app id, converts the JSON order fields into WxRequestData with Gson, and sends
     * a PayReq from a worker thread. sendReq's outcome is not handled in this class; only the
     * RxBus events subscribed in onViewCreated refresh user info afterwards.
     */
    public void startWechatPay(final String jsonData) {
        wxApi = WXAPIFactory.createWXAPI(getContext(), null);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        final WxRequestData request = new GsonBuilder().create().fromJson(jsonData, WxRequestData.class);

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayReq req = new PayReq();
                req.appId = request.getAppid();
                req.partnerId = request.getPartnerid();
                req.prepayId = request.getPrepayid();
                // A fixed value; the same text in the server body is what makes handlePayResponse
                // choose this flow.
                req.packageValue = "Sign=WXPay";
                req.nonceStr = request.getNoncestr();
                req.timeStamp = request.getTimestamp();
                req.sign = request.getSign();
                wxApi.sendReq(req);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Built when the fragment is constructed, so it binds to that thread's looper and processes
     * results from every worker thread one at a time. Codes: 1 is an Alipay result, 2 a
     * create-order body, 3 a goods-list body and 6 a recovery-record body; any other code is
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parseResult();

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success it refreshes user info and pops this fragment off the back
                        // stack.
                        showToast(getContext(), getString(R.string.pay_success));
                        UserManager.getInstance().fetchUserInfo();
                        getFragmentManager().popBackStack();
                    } else {
                        // Any other status shows the SDK memo and still refreshes user info, but
                        // the screen stays open.
                        showToast(getContext(), payResult.getMemo());
                        UserManager.getInstance().fetchUserInfo();
                    }
                    break;
                }
                case 2: {
                    String result = msg.obj.toString();
                    handlePayResponse(result);
                    break;
                }
                case 3: {
                    String json = msg.obj.toString();
                    parseGoodsList(json);
                    break;
                }
                case 6: {
                    String json = msg.obj.toString();
                    parseRecoveryRecords(json);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Chooses a flow by substring search, in a fixed order: alipay.trade.app.pay goes to
     * startAlipay, Sign=WXPay to startWechatPay, code_url to a type-0 QR dialog, qr_code to a
     * type-1 QR dialog, and a body with both code and msg to a toast. The order matters because
     * code_url and qr_code both contain "code", so the generic check must come last. A body that
     * matches nothing is dropped silently.
     */
    private void handlePayResponse(String response) {
        try {
            if (response.indexOf("alipay.trade.app.pay") != -1) {
                startAlipay(response);
            } else if (response.indexOf("Sign=WXPay") != -1) {
                startWechatPay(response);
            } else if (response.indexOf("code_url") != -1) {
                JSONObject jo = new JSONObject(response);
                String codeUrl = jo.getString("code_url");
                Bitmap bitmap = QrCodeUtils.createQrCode(codeUrl, 200, 200);
                QRCodeDialog.Companion.create(0, bitmap).showDialog(getChildFragmentManager());
            } else if (response.indexOf("qr_code") != -1) {
                JSONObject jo = new JSONObject(response);
                String qrCode = jo.getString("qr_code");
                Bitmap bitmap = QrCodeUtils.createQrCode(qrCode, 200, 200);
                QRCodeDialog.Companion.create(1, bitmap).showDialog(getChildFragmentManager());
            } else if (response.indexOf("code") != -1 && response.indexOf("msg") != -1) {
                JSONObject jo = new JSONObject(response);
                String msg = jo.getString("msg");
                showToast(getContext(), msg.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseGoodsList(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // Only a code that reads "200" is accepted; any other value shows the server's msg as
            // a toast.
            if (object.getString("code").equals("200")) {
                JSONObject data = object.getJSONObject("data");
                JSONArray array = data.getJSONArray("goodslist");
                // Each field is read as a string and converted. A non-numeric id, price or flag
                // throws NumberFormatException, which the JSONException handler below does not
                // catch.
                for (int i = 0; i < array.length(); i++) {
                    GoodData gd = new GoodData();
                    JSONObject jb = (JSONObject) array.get(i);
                    gd.setId(Integer.parseInt(jb.getString("id")));
                    gd.setGoods_name(jb.getString("goods_name"));
                    // For example, "9.90" becomes 9.9, and bindGoodsPrices later shows it as
                    // "9.9".
                    gd.setGoods_price(Double.parseDouble(jb.getString("goods_price")));
                    gd.setGoods_desc(jb.getString("goods_desc"));
                    gd.setUser_type(Integer.parseInt(jb.getString("user_type")));
                    gd.setIs_recommend(Integer.parseInt(jb.getString("is_recommend")));
                    goodsList.add(gd);
                }
                // Called only after the whole array has been appended. It reads indexes 0 to 2, so
                // fewer than three goods throws IndexOutOfBoundsException there.
                bindGoodsPrices();
            }else{
                showToast(getContext(), object.getString("msg").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one notice view per record to the ViewFlipper. Earlier notices are never removed, so
     * each 30-second poll appends the full list again. A non-200 code is ignored without a
     * message.
     */
    private void parseRecoveryRecords(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (object.getString("code").equals("200")) {
                JSONObject data = object.getJSONObject("data");
                JSONArray array = data.getJSONArray("record");
                ViewFlipper viewFlipper = rootView.findViewById(R.id.mViewFlipper);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jb = (JSONObject) array.get(i);
                    View notice = View.inflate(getContext(), R.layout.layout_notice, null);
                    TextView noticeContent = notice.findViewById(R.id.mNoticeContent);
                    TextView noticeTime = notice.findViewById(R.id.mNoticeTime);
                    noticeContent.setText(jb.getString("info"));
                    noticeTime.setText(jb.getString("time"));
                    viewFlipper.addView(notice);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void createOrder(){
        // Checked on the main thread before any request. The other order parameters are read
        // later, inside the worker thread.
        if (selectedGoodsId == 0){
            showToast(getContext(), "未选择商品");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1.创建一个httpClicent
                HttpClient httpClient = new DefaultHttpClient();
                // 2.创建一个请求
                String url = "https://server.example/api/Purchase/createorder?goodsid=" + selectedGoodsId
                        + "&type=" + payType + "&method=" + payMethod + "&userid=" + UserManager.getInstance().getUserId();
                HttpGet httpGet = new HttpGet(url);
                try {
                    // 3.通过httpClient发送Http请求
                    HttpResponse response = httpClient.execute(httpGet);
                    // Only status 200 posts the body as message 2. Other statuses and exceptions
                    // leave only a stack trace.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // 4.取出返回数据并转为字符串
                        String data = EntityUtils.toString(response.getEntity(), "utf-8");
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = data.toString();
                        messageHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called once per initViews. Its body, posted as message 3, leads to parseGoodsList and then
     * bindGoodsPrices.
     */
    private void loadGoodsList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1.创建一个httpClicent
                HttpClient httpClient = new DefaultHttpClient();
                // 2.创建一个请求
                String url = "https://server.example/api/Goods/getGoodList";
                HttpGet httpGet = new HttpGet(url);
                try {
                    // 3.通过httpClient发送Http请求
                    HttpResponse response = httpClient.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // 4.取出返回数据并转为字符串
                        String data = EntityUtils.toString(response.getEntity(), "utf-8");
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = data.toString();
                        messageHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called from the Timer thread and starts its own worker for each request. The body is posted
     * as message 6 for parseRecoveryRecords.
     */
    private void fetchRecoveryRecord() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1.创建一个httpClicent
                HttpClient httpClient = new DefaultHttpClient();
                // 2.创建一个请求
                String url = "https://server.example/api/Carousel/getRecoveryRecord";
                HttpGet httpGet = new HttpGet(url);
                try {
                    // 3.通过httpClient发送Http请求
                    HttpResponse response = httpClient.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // 4.取出返回数据并转为字符串
                        String data = EntityUtils.toString(response.getEntity(), "utf-8");
                        Message msg = new Message();
                        msg.what = 6;
                        msg.obj = data.toString();
                        messageHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops future polls only. Threads already running still post to messageHandler, which
        // this method does not clear.
        pollTimer.cancel();
        // clear disposes the RxBus subscription but leaves the container usable.
        disposables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A view only receives key events when it can hold focus, so focus is requested before the
        // listener is attached.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Replaced on every resume, so at most one listener is active on the view.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down is checked, so the matching key-up of back falls through and
                // returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        // 拦截返回键，弹出放弃恢复提示框
                        recoveryTipsDialog.showDialog(getChildFragmentManager());
                        // Consuming back keeps the fragment in place; only the dialog's left
                        // button leaves this screen.
                        return true;
                    }
                }

                return false;
            }
        });
    }
}
