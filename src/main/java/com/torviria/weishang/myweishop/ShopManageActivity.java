/*
 * Shows the signed-in user's own shop: a header with head image, name, star score and comment
 * count, a paged product list, and an eight-button grid of actions on the product that was tapped.
 * Worker threads make each server call and pass the reply string to MyHandler, which runs on the
 * main thread, decodes it in jsonDecode and updates the shared product list, the chosen product
 * and both adapters. The first page is fetched in onCreate, and later pages on each pull from the
 * bottom while the page helper reports another page from the server's record count. Flag changes
 * (promotion off, recommend, top) are made on the chosen product at the click and put back through
 * restoreFlags if the server refuses or the call fails.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.common.ScrollListView;
import com.torviria.weishang.common.ShareView;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.myweishop.adapter.ShopManageAdapter;
import com.torviria.weishang.net.HttpUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**店铺管理页面
 */
public class ShopManageActivity extends Activity {
    //分页信息
    private int index = 1;// 当前页码
    /**
     * pageSize is sent with every list request. index, the page being asked for, starts at 1, and
     * only the reply for page 1 builds the list view, so later pages just append to baoBeiInfos.
     */
    private int pageSize = 7;// 每页数量
    //跳转界面标记
    private final int TIMEOUT = 4001;
    /**
     * GETPRODUCTLIST, TOPPRODUCT, EDITPRODUCT_CODE, DELETEPRODUCT, REFRESHOVER and TIMEOUT are the
     * what codes of messages to MyHandler; TOEDITMATERIAL, TOPROMOTION and TOSMANAGECOMMENT are
     * request codes that onActivityResult tells apart, so the values must stay distinct.
     */
    private final int GETPRODUCTLIST = 1001;
    private final int TOEDITMATERIAL = 2001;
    private final int TOPROMOTION = 2002;
    private final int TOSMANAGECOMMENT = 2003;
    private final int TOPPRODUCT = 2004;
    private final int EDITPRODUCT_CODE = 2005;
    private final int DELETEPRODUCT = 2006;
    private final int REFRESHOVER = 2007;

    //view定义
    private RelativeLayout buttonLayout;// 阴影层
    private GridView buttonGridView;// 显示按钮Grid
    private ImageView imgShare;// 分享图标
    private TextView txtName;// 姓名
    private ImageView imgHead;// 头像
    private ImageView imgStar1;// 星星1
    private ImageView imgStar2;// 星星2
    private ImageView imgStar3;// 星星3
    private ImageView imgStar4;// 星星4
    private ImageView imgStar5;// 星星5
    private TextView txtCommentNum;// 评论数量
    private TextView imgReturn;// 返回按钮
    /**
     * Filled in order from imgStar1 to imgStar5 and passed with the store score to
     * ToolsUtil.initStar once the first page arrives.
     */
    private ImageView[] imgStars;// 星星数组
    private ImageView imgPreview;// 预览图标
    private ShareView view_share;// 分享布局
    private PullToRefreshScrollView refreshScroll;// 上拉加载

    //List相关
    private ScrollListView shopManageList;// 店铺商品管理列表
    /**
     * The one list instance shared by the list adapter and jsonDecode: pages are appended to it, a
     * top moves an entry to index 0 and a delete removes one, and each change shows only after
     * shopManageAdapter is notified.
     */
    private ArrayList<BaoBeiInfo> baoBeiInfos;
    /**
     * Total record count from the latest list reply; the pull-up handler gives it to Page to
     * decide whether another page exists.
     */
    private int count = 0;// 总记录数
    private ShopManageAdapter shopManageAdapter;// 店铺商品管理适配器
    private ButtonGridViewAdapter buttonGridViewAdapter;// 按钮适配器

    //其它参数
    private ProgressDialog pd;
    /**
     * Created in onCreate on the main thread before the first worker starts, so every reply
     * message is handled on the UI thread, where views may be touched.
     */
    private MyHandler myHandler;// 处理
    /**
     * Toast text set on the grid click before the thread starts, and shown by jsonDecode when the
     * server takes the change. The delete branch shows the server's message instead.
     */
    private String message;// 消息
    /**
     * Used for the head image: RGB_565 bitmaps, memory and disc caching, the view cleared before
     * loading, corners rounded by 5.
     */
    private DisplayImageOptions options;// 图片
    /**
     * Position of the chosen product in baoBeiInfos, -1 until a list item is tapped. The top reply
     * removes the entry at this position, so it has to still match baobeiInfo.
     */
    private int selectListItemIndex = -1;// 选中的列表元素的位置
    /**
     * The product the grid acts on. It is the same object held in baoBeiInfos, so setting its
     * fields here or in onActivityResult changes what the list shows after a notify. The grid
     * adapter and the worker threads read it, so it must be set before the grid is shown.
     */
    private BaoBeiInfo baobeiInfo;// 选中的商品信息
    /**
     * The product of the last grid click and its promotion, recommend and top flags before that
     * click changed them, put back when the server does not take the change.
     */
    private BaoBeiInfo changedInfo;
    /**
     * Order is promotion, recommend, top, the order restoreFlags reads them back in.
     */
    private String[] oldFlags;

    /**
     * The handler must exist before the list thread starts, because the thread posts its reply to
     * it. initGridView runs before any reply, so the grid adapter exists by the time the list is
     * built and its click listener refreshes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopmanage);
        // A plain dialog, so pd is never null when MyHandler checks isShowing, even for replies
        // where no dialog was shown.
        pd = new ProgressDialog(this);
        baoBeiInfos = new ArrayList<BaoBeiInfo>();
        myHandler = new MyHandler();
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .displayer(new RoundedBitmapDisplayer(5))
                .build();
        init();
        initGridView();
        // Requests page 1; its reply builds the list view and fills the header score and comment
        // count.
        new Thread(new GetProductListThread()).start();
        //加载基础数据
        initData();
    }

    /**
     * Finds the header, shadow, share and pull views and wires their clicks. It does not touch the
     * product list, which initListView sets up after the first page.
     */
    private void init() {
        view_share = (ShareView) findViewById(R.id.view_share);
        buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
        imgReturn = (TextView) findViewById(R.id.imgReturn);
        // 点击回退
        imgReturn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ShopManageActivity.this.finish();
                overridePendingTransition(R.anim.anim_infromleft,
                        R.anim.anim_outtoright);
            }
        });
        // 点击阴影层
        buttonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                buttonGridView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                view_share.setVisibility(View.GONE);
            }
        });
        // 刷新
        refreshScroll = (PullToRefreshScrollView) findViewById(R.id.refreshScroll);
        // Only pulling up from the end is allowed, so onPullDownToRefresh is left empty and every
        // pull asks for the next page.
        refreshScroll.setMode(Mode.PULL_FROM_END);
        refreshScroll
                .setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase refreshView) {
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                        // 初始化一个page
                        Page<Object> page = new Page<Object>();
                        // 把层的页码给分页控制器
                        page.setCurrPage(index);
                        // 把count给分页控制器
                        page.setCount(count);
                        // 把pageSize给分页控制器
                        page.setPageSize(pageSize);
                        // 计算总页数
                        page.countPage();
                        // Page is built from the current index, the server's count and pageSize.
                        // If it reports a next page, index moves to it before the thread starts,
                        // because the thread reads index to build its URL; if that request then
                        // fails, the TIMEOUT handling steps index back. With no next page,
                        // REFRESHOVER is posted, which only ends the pull indicator.
                        if (page.isNextPage()) {
                            index = page.nextPage();
                            new Thread(new GetProductListThread()).start();
                        } else {
                            myHandler.sendMessage(myHandler
                                    .obtainMessage(REFRESHOVER));
                        }
                    }
                });
        imgHead = (ImageView) findViewById(R.id.imgHead);// 头像
        txtName = (TextView) findViewById(R.id.txtName);// 文本姓名
        imgStar1 = (ImageView) findViewById(R.id.imgStar1);// 星星1
        imgStar2 = (ImageView) findViewById(R.id.imgStar2);// 星星2
        imgStar3 = (ImageView) findViewById(R.id.imgStar3);// 星星3
        imgStar4 = (ImageView) findViewById(R.id.imgStar4);// 星星4
        imgStar5 = (ImageView) findViewById(R.id.imgStar5);// 星星5
        imgStars = new ImageView[] { imgStar1, imgStar2, imgStar3, imgStar4,
                imgStar5 };// 定义星星数组
        txtCommentNum = (TextView) findViewById(R.id.txtCommentNum);// 评论数量
        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        imgShare = (ImageView) findViewById(R.id.imgShare);// 点击分享
        // 点击预览
        imgPreview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // Preview opens the public shop page for the user's own userId.
                intent.putExtra("userId", UserInfo.userId);
                intent.setClass(ShopManageActivity.this, WeiShopActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_infromright,
                        R.anim.anim_outtoleft);
            }
        });
        // 点击分享
        imgShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                buttonLayout.setVisibility(View.VISIBLE);
                view_share.setVisibility(View.VISIBLE);
                // 分享总店链接
                view_share.setShareURL(HttpUtil.html5ShareHost
                        + "/wshop.html?toUserId=" + UserInfo.userId);
                // The shop is shared with the shop's own name and head image, as the shop page
                // shares it, so no product needs to be chosen first.
                view_share.setShareNameImage(UserInfo.userRealName,
                        HttpUtil.imgHost + UserInfo.userImage);
            }
        });

    }

    /**
     * 初始化基础数据
     */
    private void initData() {
        // Header image and name come from static UserInfo and need no server call; score and
        // comment count are filled only when the page 1 reply arrives.
        ImageLoader.getInstance().displayImage(HttpUtil.imgHost + UserInfo.userImage, imgHead, options);
        txtName.setText(UserInfo.userRealName);
    }

    /**
     * Called only from MyHandler when page 1 arrives. The adapter wraps baoBeiInfos itself, so
     * later pages appended to that list appear after shopManageAdapter.notifyDataSetChanged
     * without a new adapter.
     */
    private void initListView(){
        // 显示商品列表
        shopManageList = (ScrollListView) findViewById(R.id.shopManageList);
        shopManageAdapter = new ShopManageAdapter(this, baoBeiInfos);
        shopManageList.setAdapter(shopManageAdapter);
        // 点击列表
        shopManageList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                    int position, long arg3) {
                // 显示一层按钮Grid
                buttonLayout.setVisibility(View.VISIBLE);
                buttonGridView.setVisibility(View.VISIBLE);
                // 保存点击一列在列表中点击的位置
                selectListItemIndex = position;
                // position is used directly as the index into baoBeiInfos.
                baobeiInfo = baoBeiInfos.get(selectListItemIndex);
                // 按选中商品刷新按钮文字
                buttonGridViewAdapter.notifyDataSetChanged();
            }
        });
    }
    // 初始化按钮
    private void initGridView() {
        // Sets up the action grid. Every click first records the chosen product and its three
        // flags for restoreFlags, then runs its action, then hides the grid and the shadow.
        buttonGridView = (GridView) findViewById(R.id.buttonGridView);
        buttonGridViewAdapter = new ButtonGridViewAdapter();
        buttonGridView.setAdapter(buttonGridViewAdapter);
        buttonGridView.setOnItemClickListener(new OnItemClickListener() {

            // Positions 0 to 7 follow the order of images and texts in ButtonGridViewAdapter:
            // share, promotion, edit, comment, top, recommend, preview, delete.
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Captured on every click, even for actions that change no flags, so restoreFlags
                // goes back to the state before the latest click.
                changedInfo = baobeiInfo;
                oldFlags = new String[] { baobeiInfo.getIsPreferential(),
                        baobeiInfo.getIsRecommend(), baobeiInfo.getIsTop() };
                switch (position) {
                // 点击分享
                    case 0:
                        // The share view is shown while the grid and shadow are hidden after the
                        // switch, so it stays on screen by itself.
                        view_share.setVisibility(View.VISIBLE);
                        // 分享商品链接
                        view_share.setShareURL(HttpUtil.html5ShareHost
                                + "/shopDetails.html?id="
                                +baobeiInfo.getId()+"&toUserId="+UserInfo.userId);
                        // The promotion price is shared while the product is on promotion: with
                        // isPreferential "T", promotion "9.90" and price "12.00", 9.90 is shared;
                        // with "F", 12.00 is.
                        view_share
                                .setSharePrice(baobeiInfo
                                        .getIsPreferential()
                                        .equals("T") ? baobeiInfo
                                        .getPromotion() : baobeiInfo
                                        .getProductPrice());
                        view_share.setShareNameImage(
                                baobeiInfo.getProductName(),
                                HttpUtil.imgHost
                                        + ImageUtil.getThumbPath(baobeiInfo
                                                .getFacadeImage()));
                        break;
                    // 点击优惠名称
                    case 1:
                        // 判断正在优惠
                        if (baobeiInfo.getIsPreferential().equals("T")) {
                            message = "取消优惠成功";
                            // Set before the call so EditProductThread sends isPreferential F; the
                            // thread leaves that field out while it is T.
                            baobeiInfo.setIsPreferential("F");
                            new Thread(new EditProductThread())
                                    .start();
                        } else {
                            // 这段是修改优惠活动的内容，把需要修改的东西取出来，在下一层点击进去之后给栏目填进去
                            bundle.putSerializable("baoBeiInfo",
                                    baobeiInfo);
                            intent.putExtras(bundle);
                            intent.setClass(ShopManageActivity.this,
                                    PromotionActivity.class);
                            startActivityForResult(intent, TOPROMOTION);
                            overridePendingTransition(
                                    R.anim.anim_infromright,
                                    R.anim.anim_outtoleft);
                        }
                        break;
                    // 点击编辑
                    case 2:
                        // The chosen product goes along serialized; the reply is merged into
                        // baobeiInfo field by field in onActivityResult.
                        bundle.putSerializable("baoBeiInfo", baobeiInfo);
                        intent.putExtras(bundle);
                        intent.setClass(ShopManageActivity.this,
                                AddMaterialActivity.class);
                        startActivityForResult(intent, TOEDITMATERIAL);
                        overridePendingTransition(R.anim.anim_infromright,
                                R.anim.anim_outtoleft);
                        break;
                    // 点击评论
                    case 3:
                        // On return, onActivityResult clears the unread count whatever the result.
                        bundle.putSerializable("baoBeiInfo", baobeiInfo);
                        intent.putExtras(bundle);
                        intent.setClass(ShopManageActivity.this,
                                SManageCommentActivity.class);
                        startActivityForResult(intent, TOSMANAGECOMMENT);
                        overridePendingTransition(R.anim.anim_infromright,
                                R.anim.anim_outtoleft);
                        break;
                    // 点击置顶
                    case 4:
                        // MyHandler dismisses this dialog when the TOPPRODUCT, EDITPRODUCT_CODE or
                        // TIMEOUT message arrives.
                        pd = ProgressDialog.show(ShopManageActivity.this, null,
                                "请稍后……");
                        // 判断如果置顶
                        if (baobeiInfo.getIsTop().equals("T")) {
                            message = "取消置顶成功";
                            baobeiInfo.setIsTop("F");
                            new Thread(new EditProductThread())
                                    .start();
                        } else {
                            message = "置顶成功";
                            baobeiInfo.setIsTop("T");
                            new Thread(new TopProductThread())
                                    .start();
                        }
                        break;
                    // 点击推荐
                    case 5:
                        pd = ProgressDialog.show(ShopManageActivity.this, null,
                                "请稍后……");
                        // Recommend is toggled locally and then always sent through the update
                        // call with the new value; the toast text is chosen to match the
                        // direction.
                        if (baobeiInfo.getIsRecommend().equals(
                                "T")) {
                            message = "取消推荐成功";
                            baobeiInfo.setIsRecommend("F");
                        } else {
                            message = "推荐成功";
                            baobeiInfo.setIsRecommend("T");
                        }
                        new Thread(new EditProductThread())
                                .start();
                        break;
                    // 点击预览
                    case 6:
                        // Preview opens the detail page with the product id and the user's
                        // storeId; no result comes back.
                        Intent detailIntent = new Intent();
                        detailIntent.setClass(ShopManageActivity.this,
                                MaterialDetailActivity.class);
                        detailIntent.putExtra("id",
                                baobeiInfo.getId());
                        detailIntent.putExtra("storeId", UserInfo.storeId);
                        startActivity(detailIntent);
                        overridePendingTransition(R.anim.anim_infromright,
                                R.anim.anim_outtoleft);
                        break;
                    // 点击删除
                    case 7:
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                ShopManageActivity.this);
                        builder.setTitle(R.string.hint);
                        builder.setMessage(R.string.sm_delete_hint);
                        // 先显示取消，再显示确认按钮
                        builder.setPositiveButton(R.string.cancel, null);
                        builder.setNegativeButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0,
                                            int arg1) {
                                        // The thread reads baobeiInfo when it runs, so it deletes
                                        // whichever product is chosen at that moment.
                                        pd = ProgressDialog.show(
                                                ShopManageActivity.this, null,
                                                "请稍后……");
                                        new Thread(
                                                new DeleteProductThread())
                                                .start();
                                    }
                                });
                        builder.show();
                        break;
                }
                // 重置一层Grid和阴影层
                buttonGridView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
            }
        });
    }
    // JSON
    private void jsonDecode(String content, int msgType) {
        // Runs on the main thread from MyHandler with the raw reply and the message code, and
        // brings fields and adapters in line with it. List replies carry count, datas and store;
        // change replies carry status and message, and only the status "successful" counts as
        // success.
        JSONObject jsonObject;
        JSONArray productsArray;
        JSONObject productObject;
        switch (msgType) {
        // 解析商品列表和店铺的评分、评论数
            case GETPRODUCTLIST:
                try {
                    jsonObject = new JSONObject(content);
                    // count arrives as a string and replaces the previous total on every page.
                    count = Integer.valueOf(jsonObject.getString("count"));
                    // getString turns a JSON null into the text "null", which is why both checks
                    // are made; a reply with no products still updates count and store.
                    if (jsonObject.getString("datas") != null && !jsonObject.getString("datas").equals("null")) {
                        productsArray = new JSONArray(jsonObject.getString("datas"));
                        for (int i = 0; i < productsArray.length(); i++) {
                            BaoBeiInfo baoBeiInfo = new BaoBeiInfo();
                            // opt returns the element as an Object, which is cast to JSONObject.
                            productObject = (JSONObject) productsArray.opt(i);
                            // A missing or null field becomes null, except the two prices, which
                            // become "0.00", and the three flags, which become "F", so the
                            // equals("T") checks in the grid and the click code always get a
                            // string.
                            baoBeiInfo
                                    .setProductImages(productObject
                                            .isNull("productImages") ? null : productObject
                                            .getString("productImages"));
                            baoBeiInfo
                                    .setProductName(productObject
                                            .isNull("productName") ? null : productObject
                                            .getString("productName"));
                            baoBeiInfo
                                    .setProductPrice(productObject
                                            .isNull("productPrice") ? "0.00" : productObject
                                            .getString("productPrice"));
                            baoBeiInfo
                                    .setStartCount(productObject
                                            .isNull("startCount") ? null : productObject
                                            .getString("startCount"));
                            baoBeiInfo.setId(productObject.isNull("id") ? null
                                    : productObject.getString("id"));
                            baoBeiInfo
                                    .setNotReadCount(productObject
                                            .isNull("notReadCount") ? null : productObject
                                            .getString("notReadCount"));
                            baoBeiInfo
                                    .setProductDesc(productObject
                                            .isNull("productDesc") ? null : productObject
                                            .getString("productDesc"));
                            baoBeiInfo
                                    .setProductClassTypeNames(productObject
                                            .isNull("productClassTypeNames") ? null : productObject
                                            .getString("productClassTypeNames"));
                            baoBeiInfo
                                    .setProductClassId(productObject
                                            .isNull("productClassId") ? null : productObject
                                            .getString("productClassId"));
                            baoBeiInfo.setFacadeImage(productObject
                                    .isNull("facadeImage") ? null : productObject
                                    .getString("facadeImage"));
                            baoBeiInfo.setPromotion(productObject
                                    .isNull("promotion") ? "0.00" : productObject
                                    .getString("promotion"));
                            baoBeiInfo.setIsPreferential(productObject
                                    .isNull("isPreferential") ? "F" : productObject
                                    .getString("isPreferential"));
                            baoBeiInfo.setIsRecommend(productObject
                                    .isNull("isRecommend") ? "F" : productObject
                                    .getString("isRecommend"));
                            baoBeiInfo.setIsTop(productObject.isNull("isTop") ? "F"
                                    : productObject.getString("isTop"));
                            baoBeiInfo
                                    .setStartTime(productObject
                                            .isNull("startTime") ? null : productObject
                                            .getString("startTime"));
                            baoBeiInfo
                                    .setEndTime(productObject
                                            .isNull("endTime") ? null : productObject
                                            .getString("endTime"));
                            // Appended and never cleared here, so each page adds below the earlier
                            // ones.
                            baoBeiInfos.add(baoBeiInfo);
                        }
                    }
                    if (jsonObject.getString("store") != null && !jsonObject.getString("store").equals("null")) {
                        // Score and reply count default to "0" and are kept in static UserInfo,
                        // where the page 1 handling reads them for the header.
                        JSONObject storeObject = (JSONObject) jsonObject.get("store");
                        UserInfo.replyCount = storeObject
                                .isNull("replyCount") ? "0" : storeObject
                                .getString("replyCount");
                        UserInfo.score = storeObject
                                .isNull("score") ? "0" : storeObject
                                .getString("score");
                    }
                    
                } catch (JSONException e1) {
                    // Products parsed before the error stay in the list, and the JSON error toast
                    // is shown.
                    e1.printStackTrace();
                    Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case TOPPRODUCT:
                try {
                    jsonObject = new JSONObject(content);
                    // The prepared message is shown only on success; otherwise the flag is put
                    // back and the server's message is shown.
                    if (jsonObject.getString("status").equals("successful")) {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT)
                                .show();
                        // Only one product is shown as topped: the current head loses its flag,
                        // then the chosen one moves to index 0. With [A, B, C] and C chosen at
                        // index 2, A gets isTop F and the list becomes [C, A, B]; if the head
                        // itself is chosen, it ends with T and the order is unchanged.
                        if (baoBeiInfos.size() > 0) {
                            baoBeiInfos.get(0).setIsTop("F");
                        }
                        baobeiInfo.setIsTop("T");
                        baoBeiInfos.remove(selectListItemIndex);
                        baoBeiInfos.add(0, baobeiInfo);
                        shopManageAdapter.notifyDataSetChanged();
                        // The grid is refreshed so position 4 now reads the cancel-top text.
                        buttonGridViewAdapter.notifyDataSetChanged();
                    } else {
                        restoreFlags();
                        Toast.makeText(this, jsonObject.optString("message"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON counts as a refusal, so the flags go back as well.
                    restoreFlags();
                    Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case EDITPRODUCT_CODE:
                try {
                    jsonObject = new JSONObject(content);
                    // The local flags were already changed on the click, so success only needs the
                    // message and a redraw of the list and the grid; otherwise they are put back.
                    if (jsonObject.getString("status").equals("successful")) {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT)
                                .show();
                        shopManageAdapter.notifyDataSetChanged();
                        buttonGridViewAdapter.notifyDataSetChanged();
                    } else {
                        restoreFlags();
                        Toast.makeText(this, jsonObject.optString("message"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    // The flags are put back here as in the top branch, but no toast is shown.
                    e.printStackTrace();
                    restoreFlags();
                }
                break;
            case DELETEPRODUCT:
                try {
                    jsonObject = new JSONObject(content);
                    // This local message hides the field, so the server's text is shown whatever
                    // the status.
                    String message = jsonObject.getString("message");
                    Toast.makeText(this, message, Toast.LENGTH_SHORT)
                            .show();
                    // A delete changes nothing locally before the reply, so a refusal only needs
                    // the server's message.
                    if (jsonObject.getString("status").equals("successful")) {
                        baoBeiInfos.remove(baobeiInfo);
                        shopManageAdapter.notifyDataSetChanged();// 删除完成后停留在原地
                        // 重置显示阴影一层层和Grid布局
                        buttonGridView.setVisibility(View.GONE);
                        buttonLayout.setVisibility(View.GONE);
                        view_share.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Puts back the flags of the product that the last grid click changed, when the server did not
     * take the change.
     */
    private void restoreFlags() {
        // changedInfo is null until the first grid click, so a failure before any click changes
        // nothing. Only the list is redrawn; the grid is closed by then and redraws its texts on
        // the next list click.
        if (changedInfo != null) {
            changedInfo.setIsPreferential(oldFlags[0]);
            changedInfo.setIsRecommend(oldFlags[1]);
            changedInfo.setIsTop(oldFlags[2]);
            shopManageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * requestCode alone picks the branch and resultCode is not read, so for edit and promotion a
     * returned Intent is what marks a change, while the comment branch runs even without one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 当编辑商品
        if (requestCode == TOEDITMATERIAL && data != null) {
            BaoBeiInfo returnedInfo = (BaoBeiInfo) data
                    .getSerializableExtra("baoBeiInfo");
            // Fields are copied into the existing object rather than replacing it, so baobeiInfo
            // and the entry in baoBeiInfos stay one object.
            baobeiInfo.setUserId(returnedInfo.getUserId());
            baobeiInfo.setFacadeImage(returnedInfo.getFacadeImage());
            baobeiInfo.setProductImages(returnedInfo.getProductImages());
            baobeiInfo.setProductName(returnedInfo.getProductName());
            baobeiInfo.setProductPrice(returnedInfo.getProductPrice());
            baobeiInfo.setStartCount(returnedInfo.getStartCount());
            baobeiInfo.setProductDesc(returnedInfo.getProductDesc());
            baobeiInfo.setProductClassId(returnedInfo.getProductClassId());
            shopManageAdapter.notifyDataSetChanged();
        }
        // 当商品优惠
        if (requestCode == TOPROMOTION && data != null) {
            BaoBeiInfo returnedInfo = (BaoBeiInfo) data
                    .getSerializableExtra("baoBeiInfo");
            // Copying isPreferential back switches grid position 1 to the cancel-promotion text
            // when the product came back on promotion.
            baobeiInfo.setIsPreferential(returnedInfo.getIsPreferential());
            baobeiInfo.setPromotion(returnedInfo.getPromotion());
            baobeiInfo.setEndTime(returnedInfo.getEndTime());
            baobeiInfo.setStartTime(returnedInfo.getStartTime());
            shopManageAdapter.notifyDataSetChanged();
            buttonGridViewAdapter.notifyDataSetChanged();
        }
        if (requestCode == TOSMANAGECOMMENT) {
            // Set to "0" so the badge on grid position 3 hides, since the grid treats "0" as no
            // unread comments.
            baobeiInfo.setNotReadCount("0");
            buttonGridViewAdapter.notifyDataSetChanged();
            shopManageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Built in onCreate, so it runs on the main thread's looper; the worker threads reach the
     * views only through it.
     */
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            String content;
            switch (msg.what) {
                case GETPRODUCTLIST:
                    content = (String) msg.obj;
                    jsonDecode(content, GETPRODUCTLIST);
                    // Page 1 builds the list and its adapter and fills the comment count as
                    // "(N人评价)" and the stars; later pages only notify the existing adapter.
                    if (index == 1) {
                        initListView();
                        txtCommentNum.setText("(" + UserInfo.replyCount + "人评价)");
                        // 点评分系统
                        ToolsUtil.initStar(imgStars, UserInfo.score);
                    } else {
                        shopManageAdapter.notifyDataSetChanged();
                    }
                    // Ends the pull indicator for both the first load and later pages.
                    refreshScroll.onRefreshComplete();
                    break;
                case TOPPRODUCT:
                    content = (String) msg.obj;
                    jsonDecode(content, TOPPRODUCT);
                    // pd may be the plain dialog from onCreate or one shown by a click, so it is
                    // dismissed only if showing.
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                    break;
                case EDITPRODUCT_CODE:
                    content = (String) msg.obj;
                    jsonDecode(content, EDITPRODUCT_CODE);
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                    break;
                // Sent for a "timeout" reply, a null reply or any exception in the worker threads;
                // GetProductListThread marks its own with GETPRODUCTLIST.
                case TIMEOUT:
                    // Closed for every failure, whichever thread sent it.
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                    // A failed page ends the pull and steps the index back, so the next pull asks
                    // for the same page again; a failed change puts the flags back.
                    if (msg.arg1 == GETPRODUCTLIST) {
                        if (index > 1) {
                            index--;
                        }
                        refreshScroll.onRefreshComplete();
                    } else {
                        restoreFlags();
                    }
                    Toast.makeText(ShopManageActivity.this,
                            R.string.timeout, Toast.LENGTH_SHORT).show();
                    break;
                case DELETEPRODUCT:
                    content = (String) msg.obj;
                    jsonDecode(content, DELETEPRODUCT);
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                    break;
                case REFRESHOVER:
                    // Posted when there is no next page; it only stops the pull indicator.
                    refreshScroll.onRefreshComplete();
                    break;
                default:
                    break;
            }

        }

    }

    // 显示按钮数组自定义Adapter
    class ButtonGridViewAdapter extends BaseAdapter {
        /**
         * Draws the action buttons for baobeiInfo. getCount, images, texts and the click switch
         * all use positions 0 to 7 in the same order, so adding a button means changing all four.
         */
        private int[] images = new int[] { R.drawable.sm_bt_share,
                R.drawable.sm_bt_activity, R.drawable.sm_bt_edit,
                R.drawable.sm_bt_comment, R.drawable.sm_bt_top,
                R.drawable.sm_bt_like, R.drawable.sm_bt_preview,
                R.drawable.sm_bt_delete };

        private int[] texts = new int[] { R.string.sm_bt_share,
                R.string.sm_bt_activity, R.string.sm_bt_edit,
                R.string.sm_bt_comment, R.string.sm_bt_top,
                R.string.sm_bt_like, R.string.sm_bt_preview,
                R.string.sm_bt_delete };

        /**
         * Eight, the length of both images and texts.
         */
        @Override
        public int getCount() {
            return 8;
        }

        @Override
        public Object getItem(int arg0) {
            // Items carry no data; the click handler works from the position and baobeiInfo.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Reuses convertView through its ViewHolder tag and sets the icon, text and badge on each
         * call, so a recycled view keeps nothing from another position. baobeiInfo must already be
         * set, which the list click does before showing the grid.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(ShopManageActivity.this)
                        .inflate(R.layout.gridview_button, null);
                holder = new ViewHolder();
                holder.imgButton = (ImageView) convertView
                        .findViewById(R.id.imgButton);
                holder.txtButton = (TextView) convertView
                        .findViewById(R.id.txtButton);
                holder.txtUnReadMsg = (TextView) convertView
                        .findViewById(R.id.txtUnReadMsg);
                convertView.setTag(holder);
            }
            holder.imgButton.setImageResource(images[position]);
            // 已优惠、已推荐、已置顶时显示对应的取消文字
            if (baobeiInfo.getIsPreferential().equals("T")
                    && position == 1) {
                holder.txtButton.setText("取消优惠");
            } else if (baobeiInfo.getIsRecommend().equals("T")
                    && position == 5) {
                holder.txtButton.setText("取消推荐");
            } else if (baobeiInfo.getIsTop().equals("T")
                    && position == 4) {
                holder.txtButton.setText("取消置顶");
            } else {
                holder.txtButton.setText(texts[position]);
            }
            String notReadCount = baobeiInfo.getNotReadCount();
            // The unread badge appears only on the comment button and only for a real count: "3"
            // shows 3, while null, empty, "0" or "null" hide it.
            if (position == 3
                    && notReadCount != null
                    && notReadCount.length() > 0
                    && !notReadCount.equals("0")
                    && !notReadCount.equals("null")) {
                holder.txtUnReadMsg.setVisibility(View.VISIBLE);
                holder.txtUnReadMsg.setText(notReadCount);
            } else {
                holder.txtUnReadMsg.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /*ButtonGrid的Adapter用的viewHolder
     */
    static class ViewHolder {
        ImageView imgButton;// 按钮图标
        TextView txtButton;// 按钮名称
        TextView txtUnReadMsg;// 未读消息
    }

    // 删除商品的Thread
    class DeleteProductThread implements Runnable {
        /**
         * Posts the chosen product's id and HttpUtil.md5 to the delete call and sends the reply to
         * MyHandler as DELETEPRODUCT. A "timeout" reply, a null reply or an exception goes as
         * TIMEOUT with arg1 0, so MyHandler treats it as a failed change.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(500);
                String urlPath = HttpUtil.Host + "product/deleteProduct.json";
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", baobeiInfo.getId());
                map.put("md5", HttpUtil.md5);
                String content = HttpUtil.postRequest(urlPath, map);
                if (content != null) {
                    if (content.equals("timeout")) {
                        myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
                                content));
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(
                                DELETEPRODUCT, content));
                    }
                } else {
                    myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
                            content));
                }
            } catch (Exception e) {
                // Exceptions from the sleep or the request end here, so MyHandler still gets a
                // message and closes the progress dialog.
                myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
            }
        }
    }

    /**修改商品的Thread
     */
    class EditProductThread implements Runnable {
        /**
         * Sends userId, id, isRecommend, isTop and md5 to the update call, with the flags already
         * changed by the click. isPreferential is sent only when it is F, so this call can end a
         * promotion but not start one.
         */
        @Override
        public void run() {
            try {
                String urlPath = HttpUtil.Host + "product/updateProduct.json";
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", UserInfo.userId);
                map.put("id", baobeiInfo.getId());
                map.put("isRecommend", baobeiInfo.getIsRecommend());
                if (baobeiInfo.getIsPreferential().equals("F")) {
                    map.put("isPreferential", baobeiInfo.getIsPreferential());
                }
                map.put("isTop", baobeiInfo.getIsTop());
                map.put("md5", HttpUtil.md5);
                String content = HttpUtil.postRequest(urlPath, map);
                if (content != null) {
                    if (content.equals("timeout")) {
                        myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
                                content));
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(
                                EDITPRODUCT_CODE, content));
                    }
                } else {
                    myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
                            content));
                }
            } catch (Exception e) {
                myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
            }
        }
    }

    // 获取商品列表的Thread
    class GetProductListThread implements Runnable {
        /**
         * A GET request with index and pageSize in the query, for example currPage=2&pageSize=7
         * for the second page. index is read when run executes, so the pull handler advances it
         * before starting the thread. Failures carry GETPRODUCTLIST in arg1, so MyHandler steps
         * index back instead of restoring flags.
         */
        @Override
        public void run() {
            try {
                String urlPath = HttpUtil.Host + "queryMyProduct.json"
                        + "?md5=" + HttpUtil.md5 + "&userId=" + UserInfo.userId
                        + "&currPage=" + index + "&pageSize=" + pageSize;
                String content = HttpUtil.getRequest(urlPath);
                if (content != null) {
                    if (content.equals("timeout")) {
                        myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
                                GETPRODUCTLIST, 0, content));
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(
                                GETPRODUCTLIST, content));
                    }
                } else {
                    myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
                            GETPRODUCTLIST, 0));
                }
            } catch (Exception e) {
                myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
                        GETPRODUCTLIST, 0));
            }
        }
    }

    // 把商品刷置到顶的Thread
    class TopProductThread implements Runnable {
        /**
         * Posts id, md5 and userId to the top call; a successful reply moves the product to the
         * head of the list in jsonDecode. Failures go as TIMEOUT with arg1 0, so restoreFlags puts
         * isTop back to its value before the click.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(500);
                String urlPath = HttpUtil.Host + "product/topProduct.json";
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", baobeiInfo.getId());
                map.put("md5", HttpUtil.md5);
                map.put("userId", UserInfo.userId);
                String content = HttpUtil.postRequest(urlPath, map);
                if (content != null) {
                    if (content.equals("timeout")) {
                        myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
                                content));
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(
                                TOPPRODUCT, content));
                    }
                } else {
                    myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
                            content));
                }
            } catch (Exception e) {
                myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
            }
        }
    }
}
