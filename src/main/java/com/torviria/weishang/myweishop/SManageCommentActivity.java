/*
 * Shows a product's buyer comments in two tabs, unanswered and answered, and lets the seller reply
 * with text and emoji. onCreate reads the stored keyboard height and builds the views in init,
 * then starts two background threads that each fetch page one. Each thread posts its result to
 * MyHandler, which runs on the main thread: it calls jsonDecode to append parsed items to
 * unReplayInfos or replayedInfos, then creates the list adapter on page one or refreshes it on
 * later pages. Pulling a list from its end advances that list's page index and fetches the next
 * page. Tapping a row's reply button opens the send bar, and sending stores the row in
 * selectedReplyIndex and starts ReplyThread; on success, jsonDecode moves that comment from the
 * unanswered list to the front of the answered list.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.ReplayInfo;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.Constans;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.common.TimeUtils;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.common.facekeyboard.EmoticonsGridAdapter.KeyClickListener;
import com.torviria.weishang.common.facekeyboard.FaceKeyboard;
import com.torviria.weishang.common.facekeyboard.FaceKeyboard.DeleteClickListener;
import com.torviria.weishang.myweishop.adapter.McommentGridAdapter;
import com.torviria.weishang.myweishop.adapter.ReplayedAdapter;
import com.torviria.weishang.net.HttpUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SManageCommentActivity extends Activity
{
    private TextView imgReturn, txtUnReply, txtReplyed;
    private ImageView imgUnReplyLine, imgReplyedLine;
    private View leftLine, rightLine;
    private ImageView imgFace;
    /**
     * The tab click handlers show one of these two lists and hide the other. Each list gets its
     * adapter only when its first page arrives.
     */
    private PullToRefreshListView replyedList, unReplyList;
    // 评论分页
    private int unReplayIndex = 1;
    /**
     * Pages are 1-based. GetUnReplyListThread sends unReplayIndex and this size as currPage and
     * pageSize, and unReplayCount holds the total from the last decoded response so the pull
     * listener can tell whether more pages exist.
     */
    private int unReplayPageSize = 20;
    private int unReplayCount = 0;
    /**
     * These codes are used both as MyHandler message what values and as the jsonDecode selector.
     * They must differ from each other and from Constans.TIMEOUT_CODE, because all of them share
     * one switch.
     */
    private final int GETUNREPLYLIST = 1001;
    /**
     * unReplayInfos backs UnReplayAdapter and replayedInfos backs ReplayedAdapter. Each decoded
     * page is appended to its list. A comment that gets answered is removed from unReplayInfos and
     * inserted at index 0 of replayedInfos.
     */
    private ArrayList<ReplayInfo> replayedInfos, unReplayInfos;
    /**
     * The answered list pages the same way as the unanswered one, through replyedIndex,
     * replyedPageSize and replyedCount.
     */
    private int replyedIndex = 1;
    private int replyedPageSize = 20;
    private int replyedCount = 0;
    private final int GETREPLYEDLIST = 1003;
    private final int REPLY_CODE = 1002;
    /**
     * sendLatout is the reply input bar. It is hidden until a row's reply button is tapped, and
     * hidden again on send or on an outside tap.
     */
    private LinearLayout sendLatout, parentLayout;
    private EditText txtSend;
    private Button btnSend;
    /**
     * A new dialog is created for each send. It is dismissed by the REPLY_CODE or TIMEOUT_CODE
     * handler case; pd stays null until the first send.
     */
    private ProgressDialog pd;
    private MyHandler myHandler;
    private UnReplayAdapter unReplayAdapter;
    private RelativeLayout noCommentLayout;
    private ReplayedAdapter replyedListAdapter;
    private String productId;
    /**
     * Position in unReplayInfos of the comment being answered. ReplyThread reads it for parentId,
     * and jsonDecode reads it again to move that item, so it must point at the same row at both
     * moments.
     */
    private int selectedReplyIndex = 0;
    private final int ONREFRESHOVER = 1004;
    /**
     * True while the answered tab is selected. The handler uses it to decide whether a finished
     * load should update the empty-state layout.
     */
    private boolean isReplyed = false;
    private View popUpView;
    private PopupWindow popupWindow;
    /**
     * Height in pixels given to the emoji panel. The layout listener also compares it with the
     * measured keyboard gap.
     */
    private int keyboardHeight = 0;
    /**
     * Text captured when send is tapped. ReplyThread reads it on its own thread after the input
     * field has already been cleared.
     */
    private String inputSend;
    
    @Override
    protected
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smanagecomment);
        
        // The keyboard height falls back to 430 pixels when none has been
        // stored. It sizes the emoji panel and is compared against the measured gap in the layout
        // listener.
        SharedPreferences sp = getSharedPreferences("weishang", Context.MODE_PRIVATE);
        keyboardHeight = sp.getInt("keyboardHeight", 430);

        // Both lists must exist before the threads start, because the handler appends into them.
        // The two loads run in parallel and their messages may arrive in either order.
        replayedInfos = new ArrayList<ReplayInfo>();
        unReplayInfos = new ArrayList<ReplayInfo>();
        myHandler = new MyHandler();
        // init must run before the loads start so the handler finds the list views and
        // noCommentLayout when results arrive.
        init();
        new Thread(new GetUnReplyListThread()).start();
        new Thread(new GetReplyedListThread()).start();
    }

    private
    void init()
    {
        // productId comes from the serialized BaoBeiInfo extra. If the extra is absent, productId
        // stays null and is concatenated into request URLs as the text "null".
        BaoBeiInfo baobeiInfo = new BaoBeiInfo();// 宝贝实体
        Intent intent = this.getIntent();// 获得点击宝贝的id
        baobeiInfo = intent.getSerializableExtra("baoBeiInfo") == null ? null
                : (BaoBeiInfo) intent.getSerializableExtra("baoBeiInfo");
        if (baobeiInfo != null)
            productId = baobeiInfo.getId();
        imgReturn = (TextView) this.findViewById(R.id.imgReturn);
        imgReturn.setOnClickListener(new OnClickListener()
        {
            @Override
            public
            void onClick(View view)
            {
                SManageCommentActivity.this.finish();
                SManageCommentActivity.this.overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
            }
        });
        sendLatout = (LinearLayout) this.findViewById(R.id.sendLatout);
        txtSend = (EditText) this.findViewById(R.id.txtSend);
        // Tapping the input field closes the emoji panel so the soft keyboard can take its place.
        txtSend.setOnClickListener(new OnClickListener()
        {
            @Override
            public
            void onClick(View view)
            {
                if (popupWindow.isShowing())
                {
                    popupWindow.dismiss();
                }
            }
        });
        btnSend = (Button) this.findViewById(R.id.btnSend);
        // Tapping the bar area itself hides the soft keyboard, the bar and the emoji panel
        // together.
        sendLatout.setOnClickListener(new OnClickListener()
        {
            @Override
            public
            void onClick(View view)
            {
                InputMethodManager imm = (InputMethodManager) SManageCommentActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtSend.getWindowToken(), 0);
                sendLatout.setVisibility(View.GONE);
                if (popupWindow.isShowing())
                {
                    popupWindow.dismiss();
                }
            }
        });
        txtUnReply = (TextView) this.findViewById(R.id.txtUnReply);
        // Switching to the unanswered tab shows noCommentLayout instead of the list when
        // unReplayInfos is empty, so an empty tab never shows a blank list.
        txtUnReply.setOnClickListener(new OnClickListener()
        {
            @Override
            public
            void onClick(View view)
            {
                isReplyed = false;
                imgUnReplyLine.setVisibility(View.VISIBLE);
                leftLine.setVisibility(View.GONE);
                replyedList.setVisibility(View.GONE);
                imgReplyedLine.setVisibility(View.GONE);
                rightLine.setVisibility(View.VISIBLE);
                txtUnReply.setTextColor(getResources().getColor(R.color.lightgreen));
                txtReplyed.setTextColor(getResources().getColor(R.color.black));
                if (unReplayInfos.size() == 0)
                {
                    noCommentLayout.setVisibility(View.VISIBLE);
                    unReplyList.setVisibility(View.GONE);
                } else
                {
                    noCommentLayout.setVisibility(View.GONE);
                    unReplyList.setVisibility(View.VISIBLE);
                }
            }
        });
        txtReplyed = (TextView) this.findViewById(R.id.txtReplyed);
        // Mirror of the unanswered tab: it highlights the answered tab and picks between
        // noCommentLayout and replyedList based on replayedInfos.
        txtReplyed.setOnClickListener(new OnClickListener()
        {
            @Override
            public
            void onClick(View view)
            {
                isReplyed = true;
                imgUnReplyLine.setVisibility(View.GONE);
                leftLine.setVisibility(View.VISIBLE);
                unReplyList.setVisibility(View.GONE);
                imgReplyedLine.setVisibility(View.VISIBLE);
                rightLine.setVisibility(View.GONE);
                txtUnReply.setTextColor(getResources().getColor(R.color.black));
                txtReplyed.setTextColor(getResources().getColor(R.color.lightgreen));
                if (replayedInfos.size() == 0)
                {
                    noCommentLayout.setVisibility(View.VISIBLE);
                    replyedList.setVisibility(View.GONE);
                } else
                {
                    noCommentLayout.setVisibility(View.GONE);
                    replyedList.setVisibility(View.VISIBLE);
                }
            }
        });
        // These views are looked up after the tab listeners that use them are attached. This works
        // because those listeners only run on later clicks, after init has returned.
        imgUnReplyLine = (ImageView) this.findViewById(R.id.imgUnReplyLine);
        leftLine = this.findViewById(R.id.leftLine);
        imgReplyedLine = (ImageView) this.findViewById(R.id.imgReplyedLine);
        rightLine = this.findViewById(R.id.rightLine);
        parentLayout = (LinearLayout) this.findViewById(R.id.parentLayout);

        // popUpView and parentLayout must both be set before enablePopUpView, which builds the
        // PopupWindow from the first and attaches a layout listener to the second.
        popUpView = getLayoutInflater().inflate(R.layout.facekeybroad_layout, null);
        enablePopUpView();
        imgFace = (ImageView) this.findViewById(R.id.imgFace);
        imgFace.setOnClickListener(new OnClickListener()
        {
            @Override
            public
            void onClick(View view)
            {
                // The soft keyboard is requested together with the panel because the global layout
                // listener dismisses the panel unless the measured keyboard gap equals
                // keyboardHeight. The icon then switches to the keyboard image so a second tap
                // closes the panel.
                if (!popupWindow.isShowing())
                {
                    InputMethodManager imm = (InputMethodManager) SManageCommentActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtSend, 0);
                    popupWindow.setHeight(keyboardHeight);
        
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                    imgFace.setImageResource(R.drawable.keyborad);
                } else
                {
                    popupWindow.dismiss();
                    imgFace.setImageResource(R.drawable.emuj);
                }
            }
        });
        // Neither list has an adapter yet at this point; each is set up when its first page is
        // handled.
        replyedList = (PullToRefreshListView) findViewById(R.id.replyedList);
        unReplyList = (PullToRefreshListView) findViewById(R.id.unReplyList);
        noCommentLayout = (RelativeLayout) findViewById(R.id.noCommentLayout);
    }

    /**
     * Called from the handler only when page 1 of the unanswered list arrives. It attaches the
     * adapter over unReplayInfos and enables pull-from-end paging.
     */
    private
    void initUnReplyListView()
    {
        unReplayAdapter = new UnReplayAdapter();
        unReplyList.setAdapter(unReplayAdapter);
        unReplyList.setMode(Mode.PULL_FROM_END);// 设置刷新模式
        unReplyList.setOnRefreshListener(new OnRefreshListener<ListView>()
        {
            @Override
            public
            void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // 判断是否有下一页
                Page page = new Page();
                // Page receives the current index, the server's total and the page size, and its
                // answer decides whether to fetch more.
                page.setCurrPage(unReplayIndex);
                page.setCount(unReplayCount);
                page.setPageSize(unReplayPageSize);
                page.countPage();
                if (page.isNextPage())
                {
                    // The index is advanced before the thread starts because the thread reads
                    // unReplayIndex when it builds the currPage parameter. If the load fails,
                    // TIMEOUT_CODE steps the index back.
                    unReplayIndex = page.nextPage();
                    new Thread(new GetUnReplyListThread()).start();
                } else
                {
                    // With no next page, the pull indicator still has to be stopped. ONREFRESHOVER
                    // ends the refresh on both lists.
                    myHandler.sendEmptyMessageDelayed(ONREFRESHOVER, 20);
                }
            }
        });
    }

    /**
     * Called on page 1 of the answered list, or from the reply decode when no answered page has
     * arrived yet. The adapter is built over replayedInfos, so items already inserted there appear
     * at once.
     */
    private
    void initReplyedListView()
    {
        replyedListAdapter = new ReplayedAdapter(this, replayedInfos);
        replyedList.setAdapter(replyedListAdapter);
        replyedList.setMode(Mode.PULL_FROM_END);// 设置刷新模式
        replyedList.setOnRefreshListener(new OnRefreshListener<ListView>()
        {

            @Override
            public
            void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // 判断是否有下一页
                Page page = new Page();
                page.setCurrPage(replyedIndex);
                page.setCount(replyedCount);
                page.setPageSize(replyedPageSize);
                page.countPage();
                if (page.isNextPage())
                {
                    replyedIndex = page.nextPage();
                    new Thread(new GetReplyedListThread()).start();
                } else
                {
                    myHandler.sendEmptyMessageDelayed(ONREFRESHOVER, 20);
                }
            }
        });
        // Keeps the answered list hidden while the unanswered tab is selected.
        if (!isReplyed)
        {
            replyedList.setVisibility(View.GONE);
        }
    }

    /**
     * Parses a response chosen by index and changes the shared lists, adapters and views. It must
     * run on the main thread, as it does when called from MyHandler.
     */
    private
    void jsonDecode(String jsonContent, int index)
    {
        switch (index)
        {
        case GETUNREPLYLIST:
            try
            {
                JSONObject jsonObject = new JSONObject(jsonContent);
                // The list response is an object whose "page" member holds "count" (the total
                // number of items) and "datas" (the items of this page).
                if (jsonObject.getString("page") != null)
                {
                    JSONObject pageJsonObject = new JSONObject(jsonObject.getString("page"));
                    unReplayCount = Integer.valueOf(pageJsonObject.getString("count"));
                    if (pageJsonObject.getString("datas") != null)
                    {
                        JSONArray jsonArray = new JSONArray(pageJsonObject.getString("datas"));
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            ReplayInfo replayInfo = new ReplayInfo();// 评论实体
                            JSONObject replyJsonObject = (JSONObject) jsonArray.get(i);
                            // Each field falls back to null when it is missing or JSON null, so
                            // the adapter sees null rather than an error for partial items.
                            replayInfo.setId(replyJsonObject.isNull("id") ? null : replyJsonObject.getString("id"));
                            replayInfo.setCreateUserName(replyJsonObject.isNull("createUserName") ? null
                                    : replyJsonObject.getString("createUserName"));
                            replayInfo.setScore(replyJsonObject.isNull("score") ? null : replyJsonObject.getString("score"));
                            replayInfo.setUserId(replyJsonObject.isNull("userId") ? null : replyJsonObject.getString("userId"));
                            replayInfo.setCreateTime(replyJsonObject.isNull("createTime") ? null : replyJsonObject.getString("createTime"));
                            replayInfo.setReplyContent(replyJsonObject.isNull("replyContent") ? null : replyJsonObject.getString("replyContent"));
                            replayInfo.setReplyImages(replyJsonObject.isNull("replyImages") ? null : replyJsonObject.getString("replyImages"));
                            // A comment's replies are skipped when the key is missing, JSON null
                            // or the literal text "null". For unanswered items, only the first
                            // reply's content is kept, as targetContent.
                            if (!replyJsonObject.isNull("productReplys") && replyJsonObject.getString("productReplys") != null
                                    && !replyJsonObject.getString("productReplys").equals("null"))
                            {
                                JSONArray replysJsonArray = new JSONArray(replyJsonObject.getString("productReplys"));
                                if (replysJsonArray.length() > 0)
                                {
                                    JSONObject firstReplyJsonObject = (JSONObject) replysJsonArray.get(0);
                                    replayInfo.setTargetContent(firstReplyJsonObject.isNull("replyContent") ? null : firstReplyJsonObject.getString("replyContent"));
                                }
                            }
                            // Items are appended in server order, so each pull adds the next page
                            // below the rows already shown.
                            unReplayInfos.add(replayInfo);
                        }
                    }
                }

            } catch (JSONException e)
            {
                // When parsing fails partway through, items added before the failing one remain in
                // the list.
                e.printStackTrace();
                Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
            }
            break;
        case REPLY_CODE:
            try
            {
                // 解释JSON数据
                JSONObject jsonObject = new JSONObject(jsonContent);
                // The reply response carries the new reply under "data". That object is parsed
                // into a ReplayInfo and attached to the answered comment.
                if (jsonObject.getString("data") != null)
                {
                    JSONObject dataJsonObject = new JSONObject(jsonObject.getString("data"));
                    ReplayInfo replayInfo = new ReplayInfo();// 评论实体
                    replayInfo.setId(dataJsonObject.isNull("id") ? null : dataJsonObject.getString("id"));
                    replayInfo.setCreateUserName(dataJsonObject.isNull("createUserName") ? null : dataJsonObject.getString("createUserName"));
                    replayInfo.setUserId(dataJsonObject.isNull("userId") ? null : dataJsonObject.getString("userId"));
                    replayInfo.setCreateTime(dataJsonObject.isNull("createTime") ? null : dataJsonObject.getString("createTime"));
                    replayInfo.setReplyContent(dataJsonObject.isNull("replyContent") ? null : dataJsonObject.getString("replyContent"));
                    // The comment is fetched before it is removed from unReplayInfos, so the same
                    // object can then be inserted into replayedInfos.
                    ReplayInfo replyedInfo = unReplayInfos.get(selectedReplyIndex);

                    ArrayList<ReplayInfo> replyedInfos = replyedInfo.getProductReplys();
                    // The comment's reply list is created on demand, and the new reply is appended
                    // to it.
                    if (replyedInfos == null)
                    {
                        replyedInfos = new ArrayList<ReplayInfo>();
                    }
                    replyedInfos.add(replayInfo);
                    replyedInfo.setProductReplys(replyedInfos);

                    // Inserting at index 0 puts the newest answered comment at the top of the
                    // answered tab. The removal then shifts every later unanswered row up by one.
                    replayedInfos.add(0, replyedInfo);
                    unReplayInfos.remove(selectedReplyIndex);
                    // 如果未回复列表为0，显示无评论图片
                    if (unReplayInfos.size() == 0)
                    {
                        noCommentLayout.setVisibility(View.VISIBLE);
                        unReplyList.setVisibility(View.GONE);
                    }
                    unReplayAdapter.notifyDataSetChanged();
                    // The replied list has no adapter yet while its first load is pending or
                    // failed, so it is set up here over the answered item.
                    if (replyedListAdapter == null)
                    {
                        initReplyedListView();
                    } else
                    {
                        replyedListAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(this, R.string.mc_send_success, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e)
            {
                // A parse failure here only prints the trace; MyHandler still dismisses the
                // progress dialog after this returns.
                e.printStackTrace();
            }
            break;
        // Unlike the unanswered case, every nested reply is parsed into its own ReplayInfo and
        // stored as productReplys for ReplayedAdapter.
        case GETREPLYEDLIST:
            try
            {
                JSONObject jsonObject = new JSONObject(jsonContent);
                if (jsonObject.getString("page") != null)
                {
                    JSONObject pageJsonObject = new JSONObject(jsonObject.getString("page"));
                    replyedCount = Integer.valueOf(pageJsonObject.getString("count"));
                    if (pageJsonObject.getString("datas") != null)
                    {
                        JSONArray jsonArray = new JSONArray(pageJsonObject.getString("datas"));
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            ReplayInfo replayInfo = new ReplayInfo();// 评论实体
                            JSONObject replyJsonObject = (JSONObject) jsonArray.get(i);
                            replayInfo.setId(replyJsonObject.isNull("id") ? null : replyJsonObject.getString("id"));
                            replayInfo.setCreateUserName(replyJsonObject.isNull("createUserName") ? null
                                    : replyJsonObject.getString("createUserName"));
                            replayInfo.setScore(replyJsonObject.isNull("score") ? null : replyJsonObject.getString("score"));
                            replayInfo.setUserId(replyJsonObject.isNull("userId") ? null : replyJsonObject.getString("userId"));
                            replayInfo.setCreateTime(replyJsonObject.isNull("createTime") ? null : replyJsonObject.getString("createTime"));
                            replayInfo.setReplyContent(replyJsonObject.isNull("replyContent") ? null : replyJsonObject.getString("replyContent"));
                            replayInfo.setReplyImages(replyJsonObject.isNull("replyImages") ? null : replyJsonObject.getString("replyImages"));
                            if (!replyJsonObject.isNull("productReplys") && replyJsonObject.getString("productReplys") != null
                                    && !replyJsonObject.getString("productReplys").equals("null"))
                            {
                                // For example, a productReplys array of two objects yields a
                                // two-item list, in the same order as in the response.
                                JSONArray replysJsonArray = new JSONArray(replyJsonObject.getString("productReplys"));
                                ArrayList<ReplayInfo> productReplys = new ArrayList<ReplayInfo>();
                                for (int j = 0; j < replysJsonArray.length(); j++)
                                {
                                    ReplayInfo productReply = new ReplayInfo();
                                    JSONObject productReplyJsonObject = (JSONObject) replysJsonArray.get(j);
                                    productReply.setId(productReplyJsonObject.isNull("id") ? null : productReplyJsonObject.getString("id"));
                                    productReply.setCreateUserName(productReplyJsonObject.isNull("createUserName") ? null
                                            : productReplyJsonObject.getString("createUserName"));
                                    productReply.setScore(productReplyJsonObject.isNull("score") ? null : productReplyJsonObject.getString("score"));
                                    productReply.setUserId(productReplyJsonObject.isNull("userId") ? null : productReplyJsonObject.getString("userId"));
                                    productReply.setCreateTime(productReplyJsonObject.isNull("createTime") ? null : productReplyJsonObject.getString("createTime"));
                                    productReply.setReplyContent(productReplyJsonObject.isNull("replyContent") ? null
                                            : productReplyJsonObject.getString("replyContent"));
                                    productReply.setReplyImages(productReplyJsonObject.isNull("replyImages") ? null
                                            : productReplyJsonObject.getString("replyImages"));
                                    productReplys.add(productReply);
                                }
                                replayInfo.setProductReplys(productReplys);
                            }
                            // Each answered comment is appended after those already loaded.
                            replayedInfos.add(replayInfo);
                        }
                    }
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
                Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /**
     * Runs on a new thread for each page load and reports only through myHandler, never touching
     * views directly.
     */
    class GetUnReplyListThread implements Runnable
    {
        public
        GetUnReplyListThread()
        {
        }

        @Override
        public
        void run()
        {
            try
            {
                // 从服务器获取请求数据流
                String path = HttpUtil.Host+"product/notReplyProduct.json?md5="+HttpUtil.md5+"&productId="+productId
                        + "&currPage=" + unReplayIndex + "&pageSize=" + unReplayPageSize;
                String jsonString = HttpUtil.getRequest(path);
                if (jsonString != null)
                {
                    // A response of "timeout", a null response and any exception all end in the
                    // TIMEOUT_CODE error case, marked with the list they came from.
                    if (jsonString.equals("timeout"))
                    {
                        myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, GETUNREPLYLIST, 0, jsonString));
                    } else
                    {
                        // 发送消息
                        myHandler.sendMessage(myHandler.obtainMessage(GETUNREPLYLIST, jsonString));
                    }
                } else
                {
                    // arg1 marks which list failed so the handler can roll back that list's page
                    // index.
                    myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, GETUNREPLYLIST, 0));
                }
            } catch (Exception e)
            {
                myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, GETUNREPLYLIST, 0));
            }

        }
    }

    /**
     * Mirror of GetUnReplyListThread for the answered list. It reads replyedIndex when it runs and
     * tags its failures with GETREPLYEDLIST.
     */
    class GetReplyedListThread implements Runnable
    {
        public
        GetReplyedListThread()
        {
        }

        @Override
        public
        void run()
        {
            try
            {
                // 从服务器获取请求数据流
                String path = HttpUtil.Host+ "product/isReplyProduct.json?md5="+HttpUtil.md5+"&productId="+productId + "&currPage="
                        + replyedIndex + "&pageSize=" + replyedPageSize;
                String jsonString = HttpUtil.getRequest(path);
                if (jsonString != null)
                {
                    // A "timeout" response, a null response or an exception all become
                    // TIMEOUT_CODE with arg1 set to GETREPLYEDLIST.
                    if (jsonString.equals("timeout"))
                    {
                        myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, GETREPLYEDLIST, 0, jsonString));
                    } else
                    {
                        // 发送消息
                        myHandler.sendMessage(myHandler.obtainMessage(GETREPLYEDLIST, jsonString));
                    }
                } else
                {
                    myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, GETREPLYEDLIST, 0));
                }
            } catch (Exception e)
            {
                myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, GETREPLYEDLIST, 0));
            }

        }
    }

    // 回复
    class ReplyThread implements Runnable
    {
        public
        ReplyThread()
        {

        }

        /**
         * Posts the reply as form parameters. Both inputSend and selectedReplyIndex must be set
         * before this thread starts, as SendOnClickListener does.
         */
        @Override
        public
        void run()
        {
            try
            {
                // 从服务器获取请求数据流
                String path = HttpUtil.Host+"product/replyProduct.json";
                Map<String, String> rawParams = new HashMap<String, String>();
                rawParams.put("userId", UserInfo.userId);
                rawParams.put("md5", HttpUtil.md5);
                rawParams.put("replyContent", inputSend);
                rawParams.put("productId", productId);
                // parentId is the id of the comment being answered, read from the shared list at
                // selectedReplyIndex.
                rawParams.put("parentId", unReplayInfos.get(selectedReplyIndex).getId());
                String jsonString = HttpUtil.postRequest(path, rawParams);
                if (jsonString != null)
                {
                    if (jsonString.equals("timeout"))
                    {
                        // Reply failures carry no arg1, so the handler's page rollback branches
                        // skip them; it only dismisses the dialog and shows the timeout toast.
                        myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, jsonString));
                    } else
                    {
                        // 发送消息
                        myHandler.sendMessage(myHandler.obtainMessage(REPLY_CODE, jsonString));
                    }
                } else
                {
                    // As for the list loads, a null reply response is also reported through TIMEOUT_CODE,
                    // which dismisses the progress dialog.
                    myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE, jsonString));
                }
            } catch (Exception e)
            {
                myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE));
            }

        }
    }

    // 调用Handler来更新UI，不同的消息进行不同的UI更新
    class MyHandler extends Handler
    {
        /**
         * A Handler built with no arguments binds to the looper of the thread that creates it.
         * Since onCreate creates this one, its cases run on the main thread.
         */
        public
        MyHandler()
        {
        }

        @Override
        public
        void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case GETUNREPLYLIST:
                String jsonString = (String) msg.obj;
                jsonDecode(jsonString, GETUNREPLYLIST);
                // Page 1 creates the adapter. Later pages only refresh it and end the pull, for
                // example after a pull moved unReplayIndex from 1 to 2.
                if (unReplayIndex == 1)
                {
                    initUnReplyListView();
                } else
                {
                    unReplayAdapter.notifyDataSetChanged();
                    unReplyList.onRefreshComplete();
                }
                // Visibility is only updated when the unanswered tab is selected; otherwise the
                // tab click sets it when the user switches.
                if (!isReplyed)
                {
                    if (unReplayInfos.size() == 0)
                    {
                        noCommentLayout.setVisibility(View.VISIBLE);
                        unReplyList.setVisibility(View.GONE);
                    } else if (unReplayInfos.size() > 0)
                    {
                        noCommentLayout.setVisibility(View.GONE);
                        unReplyList.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case GETREPLYEDLIST:
                jsonString = (String) msg.obj;
                jsonDecode(jsonString, GETREPLYEDLIST);
                // Same flow as the unanswered case, using replyedIndex, replyedListAdapter and the
                // isReplyed check.
                if (replyedIndex == 1)
                {
                    initReplyedListView();
                } else
                {
                    replyedListAdapter.notifyDataSetChanged();
                    replyedList.onRefreshComplete();
                }
                if (isReplyed)
                {
                    if (replayedInfos.size() == 0)
                    {
                        noCommentLayout.setVisibility(View.VISIBLE);
                        replyedList.setVisibility(View.GONE);
                    } else if (replayedInfos.size() > 0)
                    {
                        noCommentLayout.setVisibility(View.GONE);
                        replyedList.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case REPLY_CODE:
                jsonString = (String) msg.obj;
                jsonDecode(jsonString, REPLY_CODE);
                // pd is always set here, because the send listener creates it before starting
                // ReplyThread.
                if (pd.isShowing())
                    pd.dismiss();
                break;
            case ONREFRESHOVER:
                // The message carries no list marker, so the refresh is ended on both lists.
                unReplyList.onRefreshComplete();
                replyedList.onRefreshComplete();
                break;
            // 异常
            case Constans.TIMEOUT_CODE:
                // pd is null when no reply has been sent yet, for example when only a list load
                // failed.
                if (pd != null && pd.isShowing())
                {
                    pd.dismiss();
                }
                // A failed next page ends the pull and steps the index back, so the next pull asks
                // for the same page again.
                if (msg.arg1 == GETUNREPLYLIST && unReplayIndex > 1)
                {
                    unReplayIndex--;
                    unReplyList.onRefreshComplete();
                } else if (msg.arg1 == GETREPLYEDLIST && replyedIndex > 1)
                {
                    replyedIndex--;
                    replyedList.onRefreshComplete();
                }
                // Every failure shows the same toast, whether it came from a list load or a reply.
                Toast.makeText(SManageCommentActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    // 列表的Adapter
    class UnReplayAdapter extends BaseAdapter
    {
        /**
         * Rows read unReplayInfos directly by index, so the list must be changed only on the main
         * thread, followed by notifyDataSetChanged.
         */
        private LayoutInflater listContainer = LayoutInflater.from(SManageCommentActivity.this); // 列表容器

        public
        UnReplayAdapter()
        {
        }

        @Override
        public
        int getCount()
        {
            return unReplayInfos.size();
        }

        @Override
        public
        Object getItem(int position)
        {
            // Rows are reached through unReplayInfos, not through getItem or getItemId.
            return null;
        }

        @Override
        public
        long getItemId(int position)
        {
            return 0;
        }

        @Override
        public
        View getView(final int index, View convertView, ViewGroup parent)
        {
            // The holder caches the row's views so a recycled row skips the findViewById lookups.
            ViewHolder controlHolder = null;
            if (convertView == null)
            {
                convertView = listContainer.inflate(R.layout.listview_unreply, null);
                controlHolder = new ViewHolder();
                // 信息界面控件
                controlHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                controlHolder.imgStar1 = (ImageView) convertView.findViewById(R.id.imgStar1);
                controlHolder.imgStar2 = (ImageView) convertView.findViewById(R.id.imgStar2);
                controlHolder.imgStar3 = (ImageView) convertView.findViewById(R.id.imgStar3);
                controlHolder.imgStar4 = (ImageView) convertView.findViewById(R.id.imgStar4);
                controlHolder.imgStar5 = (ImageView) convertView.findViewById(R.id.imgStar5);
                controlHolder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
                controlHolder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
                controlHolder.photoGridView = (GridView) convertView.findViewById(R.id.photoGridView);
                controlHolder.txtReplay = (TextView) convertView.findViewById(R.id.txtReplay);
                convertView.setTag(controlHolder);
            } else
            {
                controlHolder = (ViewHolder) convertView.getTag();
            }
            // The five star views are passed in order so ToolsUtil.initStar can set them from the
            // score string.
            ImageView[] imgStars = new ImageView[]
            { controlHolder.imgStar1, controlHolder.imgStar2, controlHolder.imgStar3, controlHolder.imgStar4, controlHolder.imgStar5 };
            ReplayInfo replayInfo = unReplayInfos.get(index);
            try
            {
                // A score that initStar cannot handle raises a toast naming the row index and the
                // raw score, and the row still renders.
                ToolsUtil.initStar(imgStars, replayInfo.getScore());
            } catch (Exception e)
            {
                Toast.makeText(SManageCommentActivity.this, "第" + index + "1分数异常" + replayInfo.getScore(), Toast.LENGTH_SHORT).show();
            }
            controlHolder.txtName.setText(replayInfo.getCreateUserName() + ":");
            try
            {
                // If the time cannot be converted, the row shows fallback text instead of failing.
                controlHolder.txtTime.setText(TimeUtils.getStrTime(replayInfo.getCreateTime()));
            } catch (Exception e)
            {
                controlHolder.txtTime.setText("时间异常");
            }
            controlHolder.txtComment.setText(ImageUtil.replaceString(replayInfo.getReplyContent(), SManageCommentActivity.this));
            String imageStr = replayInfo.getReplyImages();
            ArrayList<String> images = new ArrayList<String>();
            // Image paths are comma separated. For example, "a.jpg,b.jpg" gives a two-cell grid,
            // and tapping cell 1 opens b.jpg in the image browser. Null, empty and the literal
            // "null" mean no images.
            if (imageStr != null && imageStr.length() > 0 && !imageStr.equals("null"))
            {
                String[] imagePath = imageStr.split(",");
                for (int i = 0; i < imagePath.length; i++)
                {
                    images.add(imagePath[i]);
                }
                controlHolder.photoGridView.setAdapter(new McommentGridAdapter(SManageCommentActivity.this, images));
                controlHolder.photoGridView.setOnItemClickListener(new MyOnItemClickListener(imagePath));
            }
            // Visibility is set on every bind because rows are recycled. A row reused from one
            // with photos must hide its grid when the new item has none.
            if (images.size() > 0)
                controlHolder.photoGridView.setVisibility(View.VISIBLE);
            else
                controlHolder.photoGridView.setVisibility(View.GONE);
            // A fresh listener is attached on every bind, so a recycled row always answers its
            // current position.
            controlHolder.txtReplay.setOnClickListener(new MyOnClickListener(index));
            return convertView;
        }

        class ViewHolder
        {
            TextView txtName; // 用户名
            ImageView imgStar1; // 评分
            ImageView imgStar2; // 评分
            ImageView imgStar3; // 评分
            ImageView imgStar4; // 评分
            ImageView imgStar5; // 评分
            TextView txtTime; // 时间
            TextView txtComment; // 评论
            GridView photoGridView;// 图片gridview
            TextView txtReplay; // 回复
        }
    }

    // gridview点击监听
    class MyOnItemClickListener implements OnItemClickListener
    {
        /**
         * The split paths of one row. The tapped grid position indexes into this array when the
         * browser opens.
         */
        private String[] paths;

        public
        MyOnItemClickListener(String[] paths)
        {
            this.paths = paths;
        }

        @Override
        public
        void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // 点击查看大图
            ImageUtil.imageBrower(position, paths, SManageCommentActivity.this);
        }
    }

    // 回复点击监听器
    class MyOnClickListener implements OnClickListener
    {
        private int selectReplyIndex = 0;

        public
        MyOnClickListener(int index)
        {
            // The row index is captured when the row is bound and later handed to the send button.
            selectReplyIndex = index;
        }

        @Override
        public
        void onClick(View view)
        {
            // Shows the send bar and gives the input field focus before toggling the soft
            // keyboard, so the keyboard opens over this field.
            sendLatout.setVisibility(View.VISIBLE);
            txtSend.setFocusable(true);
            txtSend.requestFocus();
            txtSend.setFocusableInTouchMode(true);
            InputMethodManager imm = (InputMethodManager) SManageCommentActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(txtSend.getWindowToken(), 0, InputMethodManager.HIDE_NOT_ALWAYS);
            // The send button's listener is replaced on each reply tap, so sending always targets
            // the row tapped most recently.
            btnSend.setOnClickListener(new SendOnClickListener(selectReplyIndex));
            // Scrolls the inner ListView to position selectReplyIndex + 1.
            unReplyList.getRefreshableView().setSelection(selectReplyIndex + 1);
        }
    }

    // 发送监听器
    class SendOnClickListener implements OnClickListener
    {
        private int selectReplyIndex = 0;

        public
        SendOnClickListener(int index)
        {
            selectReplyIndex = index;
        }

        @Override
        public
        void onClick(View view)
        {
            // Empty input does nothing. Input that fails ToolsUtil.isConentHasSpace shows an error
            // toast and is not sent.
            inputSend = txtSend.getText().toString();
            if (inputSend.length() > 0)
            {
                if (!ToolsUtil.isConentHasSpace(inputSend))
                {
                    Toast.makeText(SManageCommentActivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
                } else
                {
                    // pd is assigned before the thread starts so that the REPLY_CODE and TIMEOUT_CODE
                    // handler cases always find a dialog to dismiss after a reply.
                    pd = ProgressDialog.show(SManageCommentActivity.this, null, "正在回复，请稍后……");
                    // The row index is copied into the shared field before the thread starts,
                    // because ReplyThread reads selectedReplyIndex for parentId.
                    selectedReplyIndex = selectReplyIndex;
                    new Thread(new ReplyThread()).start();
                    InputMethodManager imm = (InputMethodManager) SManageCommentActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtSend.getWindowToken(), 0);
                    sendLatout.setVisibility(View.GONE);
                    // The field is cleared after inputSend has captured the text, so the running
                    // thread still sends what the user typed.
                    txtSend.setText(null);
                    if (popupWindow.isShowing())
                    {
                        popupWindow.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Installs the layout listener that closes the emoji panel once the keyboard goes away, and
     * builds the panel with its delete and emoji key handlers.
     */
    private
    void enablePopUpView()
    {
        // 如果软键盘是弹出的，点击表情，收起软键盘的时候会隐藏表情。
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
        {
            @Override
            public
            void onGlobalLayout()
            {
                // 判断窗口可见区域大小
                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);
                // 屏幕高度与Window可见区域底部之差大于100且等于键盘高度时，视为软键盘显示中，否则隐藏表情窗口。
                int screenHeight = parentLayout.getRootView().getHeight();
                // For example, with a root height of 1920 and a visible bottom of 1490, the gap is
                // 430. That equals the default keyboardHeight, so the panel stays; once the
                // keyboard is hidden the gap drops to 0, and the panel and send bar close.
                int heightDifference = screenHeight - r.bottom;
                // The empty branch keeps the panel open while the keyboard gap matches. Any other
                // layout closes a showing panel.
                if (heightDifference > 100 && heightDifference == keyboardHeight)
                {
                } else if (popupWindow.isShowing())
                {
                    sendLatout.setVisibility(View.GONE);
                    imgFace.setImageResource(R.drawable.emuj);
                    popupWindow.dismiss();
                }
            }
        });

        // 代码实例化PopupWindow
        popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);
        FaceKeyboard fk = (FaceKeyboard) popUpView.findViewById(R.id.faceKeyboard);
        fk.setDeleteClickListener(new DeleteClickListener()
        {
            @Override
            public
            void deleteClickListener()
            {
                // Delete removes one character before the cursor, and does nothing when the cursor
                // is at position 0.
                int selectionIndex = txtSend.getSelectionStart();
                if (selectionIndex > 0)
                {
                    Editable editable = txtSend.getEditableText();
                    editable.delete(selectionIndex - 1, selectionIndex);
                }
            }
        });
        fk.setKeyClickListener(new KeyClickListener()
        {
            @Override
            public
            void keyClickedIndex(String index)
            {
                // Characters 4 to 7 of the key string are read as a 1-based index into
                // R.array.faces. For example, "0012" there inserts faces[11] at the cursor.
                String faceCode = index.substring(4, 8);
                String faceText = SManageCommentActivity.this.getResources().getStringArray(R.array.faces)[Integer.valueOf(faceCode) - 1];
                int selectionIndex = txtSend.getSelectionStart();
                Editable editable = txtSend.getEditableText();
                editable.insert(selectionIndex, faceText);
            }
        });
    }

    @Override
    public
    boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While the panel shows, a key press only dismisses it and is reported as not handled.
        // Otherwise the key goes to the default Activity handling.
        boolean isReturn = false;
        if (popupWindow.isShowing())
        {
            popupWindow.dismiss(); // 如果当前表情窗口正显示，则隐藏
            isReturn = false;
        } else
        {
            isReturn = super.onKeyDown(keyCode, event); // 否则退出当前activity
        }
        return isReturn;
    }
}
