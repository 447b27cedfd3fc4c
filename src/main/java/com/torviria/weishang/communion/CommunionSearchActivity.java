/*
 * Search screen with two tabs: one finds boards by name and one finds posts by title. A search
 * press or a tab tap empties the lists and starts an AsyncTask that fetches JSON through HttpUtil.
 * Its onPostExecute parses the reply into the shared modelList or invitationList, then shows the
 * list or the no-result image. The type field picks the tab and is checked again when a reply
 * arrives, so a reply meant for the other tab only ends a pull. Post results are paged: a pull
 * from the bottom asks a Page built from currPage, postedCount and pageSize whether more exist,
 * then fetches and appends the next page.
 */
package com.torviria.weishang.communion;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CommunionModel;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.communion.adapter.SearchInvatitionAdapter;
import com.torviria.weishang.communion.adapter.SearcheCommunionAdapter;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.overrideView.SandyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索版块和帖子
 * @description:搜索版块和帖子
 */
public class CommunionSearchActivity extends Activity implements View.OnClickListener{
	/**更改标题状态**/
	private ImageView invitationBackTxt;//返回
	private TextView invitationSearchBtn;//搜索
	private EditText invitationSearchEdit;//搜索编辑框
	/**
	 * leftTitle and rightTitle are images shown only beside the selected tab, left for boards and
	 * right for posts.
	 */
	private ImageView leftTitle;
	private ImageView rightTitle;
	private TextView bbsTitleTxt,invitationTitleTxt;
	
	/**
	 * Each bottom line is visible only under the tab that is not selected.
	 */
	private View bbsBottomLine,invitationBottomLine;//底线条
    /**搜索列表**/
	private PullToRefreshScrollView modelOrPostedScrolliview;
	private SandyListView SearcheListView;//列表
	
	private ImageView isNotCommuncationImg;
	
	/**
	 * Set from the edit box on every search press. While it is still empty, a tab tap only
	 * switches the view and fetches nothing.
	 */
	private String keyword="";//搜索关键字
	
	/**
	 * Page of post results last asked for. A new search or a tab tap resets it to 1, a pull
	 * advances it, and a failed later page steps it back.
	 */
	private int currPage=1;//当前页码
	private int pageSize=10;//每页条数
	/**
	 * Total number of posts, from the count field of the last post reply. The pull handler passes
	 * it to Page to decide whether another page exists. Only post replies set it.
	 */
	private int postedCount=0;//帖子总数
	
	/**
	 * parseJsonCommunion appends to this list rather than replacing it, so every board request is
	 * preceded by a clear.
	 */
	private ArrayList<CommunionModel> modelList=null;
	/**
	 * Grows across pages because parseJsonInvitation appends. Only a new search or a tab tap
	 * clears it, so pages 1, 2 and 3 build one list behind one adapter.
	 */
	private ArrayList<Invitation> invitationList=null;
	
	private SearcheCommunionAdapter modelAdapter;//公共圈搜索适配器
	private SearchInvatitionAdapter  invitationAdapter;//公共圈搜索帖子适配器
	/**
	 * type=1公共圈搜索
	 * type=2帖子搜索
	 */
	private int type=1;
	
	/**
	 * 入口
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_invitation);
		initView();
		// Both lists are created once and kept for the activity's life; the adapters are later
		// built over these same objects.
		modelList=new ArrayList<CommunionModel>();
		invitationList=new ArrayList<Invitation>();
		
	}
	
	/*
	 * 初始化控件
	 */
	private void initView() {
		invitationBackTxt=(ImageView) findViewById(R.id.invitation_back);
		invitationSearchBtn=(TextView) findViewById(R.id.invitation_search_btn);
		invitationSearchEdit=(EditText) findViewById(R.id.invitation_search_edit);
		bbsTitleTxt=(TextView) findViewById(R.id.bbs_title_txt);
		invitationTitleTxt=(TextView) findViewById(R.id.invitation_title_txt);
		bbsBottomLine=findViewById(R.id.bbs_bottom_line);
		invitationBottomLine=findViewById(R.id.invitation_bottom_line);
		
		modelOrPostedScrolliview=(PullToRefreshScrollView) findViewById(R.id.model_or_posted);
		SearcheListView=(SandyListView) findViewById(R.id.search_list_view);
		
		isNotCommuncationImg=(ImageView) findViewById(R.id.is_not_communcation);
		// Only a pull up from the bottom triggers the refresh listener; there is no pull-down
		// reload.
		modelOrPostedScrolliview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		
		leftTitle=(ImageView) findViewById(R.id.left_title);
		rightTitle=(ImageView) findViewById(R.id.right_title);
		/**返回**/
		invitationBackTxt.setOnClickListener(this);
		/**搜索**/
		invitationSearchBtn.setOnClickListener(this);
		/**切换到公共圈**/
		bbsTitleTxt.setOnClickListener(this);
		/**切换到帖子**/
		invitationTitleTxt.setOnClickListener(this);
		
		modelOrPostedScrolliview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){//上拉加载更多
					// A Page is rebuilt on every pull from the current fields, and countPage runs
					// before isNextPage is asked.
					Page page=new Page();
					page.setCurrPage(currPage);
					page.setCount(postedCount);
					page.setPageSize(pageSize);	
					page.countPage();
					if(page.isNextPage()){//判断是否有下一页
						if(type==2){
							// currPage takes the number from nextPage before the request is sent,
							// so onPostExecute can tell page 1 from a later page.
							currPage=page.nextPage();
							new SearchInvitationTask().execute(currPage+"",pageSize+"",keyword);
						}else if(type==1){
							// Board search is not paged: all boards are requested again into the
							// emptied list, as every board search does.
							modelList.clear();
							new SearchCommunionTask().execute("-1","-1",keyword);
						}
					}else{
						// With no further page, the pull indicator is closed without a request.
						modelOrPostedScrolliview.onRefreshComplete();
					}
				}
			}
		});
		
		/**
		 * 搜索到的帖子
		 */
		SearcheListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Only post rows open anything; tapping a board row does nothing.
				if(type==2){
					Invitation invitation=(Invitation) parent.getItemAtPosition(position);
					Intent intent=new Intent(CommunionSearchActivity.this,PostedDeatilsActivity.class);
					Bundle bundle=new Bundle();
					// The detail screen gets the tapped Invitation as a serializable extra under
					// the key "invitaion".
					bundle.putSerializable("invitaion", invitation);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				
			}
		});
	}

	/*
	 * 解析公共圈搜索的json
	 */
	private void parseJsonCommunion(String jsonString) {
		try {
			// Expects a top-level datas array. Each field is copied as a string, or null when the
			// key is missing or JSON null. A parse error stops the loop silently and keeps the
			// boards already added, which onPostExecute then shows according to the list size.
			JSONObject jsonObject=new JSONObject(jsonString);
			JSONArray jsonArray=jsonObject.getJSONArray("datas");
			for(int i=0;i<jsonArray.length();i++){
				JSONObject obj=(JSONObject) jsonArray.opt(i);
				CommunionModel model=new CommunionModel();
				model.setCreateTime(obj.isNull("createTime")?null:obj.getString("createTime"));
				model.setIsDel(obj.isNull("isDel")?null:obj.getString("isDel"));
				model.setLogo(obj.isNull("logo")?null:obj.getString("logo"));
				model.setModifyTime(obj.isNull("modifyTime")?null:obj.getString("modifyTime"));
				model.setModuleId(obj.isNull("moduleId")?null:obj.getString("moduleId"));
				model.setModuleName(obj.isNull("moduleName")?null:obj.getString("moduleName"));
				model.setPostsCount(obj.isNull("postsCount")?null:obj.getString("postsCount"));
				model.setUserId(obj.isNull("userId")?null:obj.getString("userId"));
				model.setUserPhone(obj.isNull("userPhone")?null:obj.getString("userPhone"));
				model.setModuleInfo(obj.isNull("moduleInfo")?null:obj.getString("moduleInfo"));
				model.setPostsHit(obj.isNull("postsHit")?null:obj.getString("postsHit"));
				modelList.add(model);
				
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * 解析出搜索的帖子
	 */
	private void parseJsonInvitation(String jsonString){
		try {
			JSONObject object=new JSONObject(jsonString);
			// Post replies nest paging in a page object: count is the total across all pages, and
			// datas holds only this page's posts.
			JSONObject pageObject=object.getJSONObject("page");
			// The total is stored before the items are read, so it is updated even if reading
			// datas later fails.
			postedCount=pageObject.getInt("count");
			
			JSONArray jsonArray=pageObject.getJSONArray("datas");
			for(int i=0;i<jsonArray.length();i++){
				JSONObject obj=(JSONObject) jsonArray.opt(i);
				Invitation invitation=new Invitation();
				invitation.setCreateTime(obj.isNull("createTime")?null:obj.getString("createTime"));
				invitation.setCreateUserName(obj.isNull("createUserName")?null:obj.getString("createUserName"));
				invitation.setId(obj.isNull("id")?null:obj.getString("id"));
				invitation.setIsDel(obj.isNull("isDel")?null:obj.getString("isDel"));
				invitation.setModifyTime(obj.isNull("modifyTime")?null:obj.getString("modifyTime"));
				invitation.setModuleId(obj.isNull("moduleId")?null:obj.getString("moduleId"));
				invitation.setPostsContent(obj.isNull("postsContent")?null:obj.getString("postsContent"));
				invitation.setPostsCount(obj.isNull("postsCount")?null:obj.getString("postsCount"));
				invitation.setPostsStatus(obj.isNull("postsStatus")?null:obj.getString("postsStatus"));
				invitation.setPostsTitle(obj.isNull("postsTitle")?null:obj.getString("postsTitle"));
				invitation.setReplyCount(obj.isNull("replyCount")?null:obj.getString("replyCount"));
				invitation.setReplys(obj.isNull("replys")?null:obj.getString("replys"));
				invitation.setStatusCH(obj.isNull("statusCH")?null:obj.getString("statusCH"));
				invitation.setUserId(obj.isNull("userId")?null:obj.getString("userId"));
				invitation.setUserImage(obj.isNull("userImage")?null:obj.getString("userImage"));
				invitationList.add(invitation);
			}
			
		} catch (JSONException e) {
		}
	}
	
	/**
	 * 监听 
	 */
	@Override
	public void onClick(View v) {
		if(v==invitationBackTxt){//返回
			finish();
		}else if(v==invitationSearchBtn){//搜索
			
		  // Stored before validation, so a rejected keyword still stays in keyword, and a later
		  // tab tap searches with it.
		  keyword=invitationSearchEdit.getText().toString().trim();
		  if("".equals(keyword)){
			  Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
		  }else if(!ToolsUtil.isConentHasSpace(keyword)){
			  // Shown when ToolsUtil.isConentHasSpace returns false for the keyword; no request is
			  // made.
			  Toast.makeText(this, R.string.stringerror, Toast.LENGTH_SHORT).show();
		  }else{
		  
			  //隐藏键盘
			  InputMethodManager imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			  // The keyboard is hidden only for an accepted search.
			  imm.hideSoftInputFromWindow(invitationSearchEdit.getWindowToken(), 0);
			  
			  if(type==1){
				  modelList.clear();
				  new SearchCommunionTask().execute("-1","-1",keyword);
			  }else if(type==2){
				  invitationList.clear();
				  // A new post search starts again at page 1.
				  currPage=1;
				  new SearchInvitationTask().execute(currPage+"",pageSize+"",keyword);
			  }
		  }
		}else if(v==bbsTitleTxt){//点击公共圈
			// type changes first, so a reply still in flight for the old tab is ignored when it
			// arrives. Both lists are emptied so old rows are not mixed with the new tab's
			// results.
			type=1;
			currPage=1;
			invitationList.clear();
			modelList.clear();
			isNotCommuncationImg.setVisibility(View.GONE);
			modelOrPostedScrolliview.setVisibility(View.VISIBLE);
			
			leftTitle.setVisibility(View.VISIBLE);
			// Selected tab: green text, its bottom line hidden and its title image shown. The
			// other tab gets black text and a visible line.
			bbsTitleTxt.setTextColor(getResources().getColor(R.color.lightgreen));
			bbsBottomLine.setVisibility(View.GONE);
			
			rightTitle.setVisibility(View.GONE);
			invitationTitleTxt.setTextColor(getResources().getColor(R.color.black));
			invitationBottomLine.setVisibility(View.VISIBLE);
			// Repeats the last keyword on the newly chosen tab, using the same -1 arguments as the
			// search press.
			if(!"".equals(keyword)){
				/**重新搜索**/
				new SearchCommunionTask().execute("-1","-1",keyword);
			}
			
		}else if(v==invitationTitleTxt){//切换到帖子
			type=2;
			currPage=1;
			modelList.clear();
			invitationList.clear();
			isNotCommuncationImg.setVisibility(View.GONE);
			modelOrPostedScrolliview.setVisibility(View.VISIBLE);
			
			leftTitle.setVisibility(View.GONE);
			bbsTitleTxt.setTextColor(getResources().getColor(R.color.black));
			bbsBottomLine.setVisibility(View.VISIBLE);
			
			rightTitle.setVisibility(View.VISIBLE);
			invitationTitleTxt.setTextColor(getResources().getColor(R.color.lightgreen));
			invitationBottomLine.setVisibility(View.GONE);
			if(!"".equals(keyword)){
				new SearchInvitationTask().execute(currPage+"",pageSize+"",keyword);
			}
		}
	}
	
	/**
	 * 模糊搜索公共圈
	 */
	private class SearchCommunionTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			// Starts empty, so a request that throws returns "", which onPostExecute treats as no
			// reply.
			String jsonString="";
			try {
				// The keyword is concatenated into the moduleName parameter exactly as stored.
				String path=HttpUtil.Host+"forum/searchModule.json?md5="+HttpUtil.md5+"&currPage="+
			params[0]+"&pageSize="+params[1]+"&moduleName="+params[2];
				jsonString=HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A failed request, or one answered after the user switched to the post tab, shows
			// nothing and only ends a pull.
			if(type==1&&result!=null&&!"".equals(result)){
				parseJsonCommunion(result);
				// An empty result replaces the scroll view with the not-found image.
				if(modelList.size()!=0&&modelList!=null){
					modelOrPostedScrolliview.setVisibility(View.VISIBLE);
					isNotCommuncationImg.setVisibility(View.GONE);
					// A new adapter is built each time because board results always come into a
					// list that was just cleared.
					modelAdapter=new SearcheCommunionAdapter(CommunionSearchActivity.this, modelList);
					SearcheListView.setAdapter(modelAdapter);
					modelOrPostedScrolliview.onRefreshComplete();
				}else{
					modelOrPostedScrolliview.setVisibility(View.GONE);
					isNotCommuncationImg.setVisibility(View.VISIBLE);
				}
			}else{
				modelOrPostedScrolliview.onRefreshComplete();
			}
			
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * 模糊搜索帖子
	 */
	private class SearchInvitationTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			String jsonString="";
			try {
				// Same request shape as the board search, but to searchPostsByTitle with a title
				// parameter and the real page number and size.
				String path=HttpUtil.Host+"forum/searchPostsByTitle.json?md5="+HttpUtil.md5+"&currPage="+
			params[0]+"&pageSize="+params[1]+"&title="+params[2];
				jsonString=HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A failed request, or one answered after the user switched to the board tab, shows
			// nothing and only ends a pull; a failed next page is asked for again by the next pull.
			if(type==2&&result!=null&&!"".equals(result)){
				parseJsonInvitation(result);
				if(invitationList.size()!=0&&invitationList!=null){
					modelOrPostedScrolliview.setVisibility(View.VISIBLE);
					isNotCommuncationImg.setVisibility(View.GONE);
					
					// Page 1 gets a new adapter over invitationList. Later pages were appended to
					// that same list, so notifying the existing adapter shows them below the
					// earlier rows.
					if(currPage==1){
						invitationAdapter=new SearchInvatitionAdapter(CommunionSearchActivity.this, invitationList);
						SearcheListView.setAdapter(invitationAdapter);
					}else{
						invitationAdapter.notifyDataSetChanged();
					}
					modelOrPostedScrolliview.onRefreshComplete();
				}else{
					modelOrPostedScrolliview.setVisibility(View.GONE);
					isNotCommuncationImg.setVisibility(View.VISIBLE);
				}
			}else{
				if(type==2&&currPage>1){
					// Example: a pull moved currPage from 2 to 3; if that reply fails, currPage
					// goes back to 2.
					currPage--;
				}
				modelOrPostedScrolliview.onRefreshComplete();
			}
			
			super.onPostExecute(result);
		}
	}
}
