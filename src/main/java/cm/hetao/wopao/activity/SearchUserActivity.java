/*
 * Searches members by keyword and lists the matches. Submitting in the search view and tapping the
 * go button both clear the adapter, store the query in keyword and call searchUsers, which posts
 * keyword and page to the member search endpoint. SearchCallback parses the reply, appends members
 * to the adapter and settles the refresh layout. The page counter is shared by the request and the
 * callback: the callback treats page above 1 as a load-more and steps it back when that page
 * brings nothing or fails. Tapping a row opens SnailUserActivity for that member id.
 */
package cm.hetao.wopao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.SearchUserAdapter;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.entity.MemberInfo;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 搜索用户
 */

@ContentView(R.layout.activity_search_user)
public class SearchUserActivity extends BaseActivity {
    @ViewInject(R.id.sv_search_input) private SearchView searchView;
    @ViewInject(R.id.tv_search_go) private TextView searchButton;
    @ViewInject(R.id.rfl_user_list) private SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.rv_user_list) private RecyclerView userList;
    @ViewInject(R.id.tv_no_data) private TextView noDataView;

    private AlertDialog loadingDialog;
    private String keyword;
    /**
     * Holds the last parsed reply; null after a parse error, which is what picks the failure
     * branches in SearchCallback.
     */
    private List<MemberInfo> results;
    private List<MemberInfo> users;
    private SearchUserAdapter adapter;
    /**
     * One-based page sent with each request; the callback reads any value above 1 as a load-more
     * rather than a fresh search.
     */
    private int page = 1;

    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(this);
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("搜索");
        initSearchStyle();
        initRefresh();
        initUserList();
    }

    private void initSearchStyle() {
        // search_src_text and search_plate are views inside the SearchView, looked up by id to set
        // the text size and colour and to make the plate's background transparent.
        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        searchText.setTextSize(15);
        searchText.setTextColor(ContextCompat.getColor(context, R.color.text_default));
        View searchBar = searchView.findViewById(R.id.search_plate);
        searchBar.setBackgroundColor(Color.TRANSPARENT);
    }

    private void initUserList() {
        // Pull-to-refresh is off, and the layout stays hidden until a first page with results
        // makes it visible in SearchCallback.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setVisibility(View.GONE);

        RecyclerViewUtils.setupLinearLayout(userList);
        users = new ArrayList<>();
        adapter = new SearchUserAdapter(context, users);
        userList.setAdapter(adapter);
    }

    private void initRefresh() {
        SkinUtils.applyRefreshSkin(context, refreshLayout);
        // REFRESH_FOOTER_NOTHING is a static field, so this footer text applies to every
        // ClassicsFooter in the process, not only this screen.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    @Override
    protected void initListener() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty input is ignored; returning false leaves the submit to the SearchView's
                // default handling. Unlike the go button, this path leaves page and the loading
                // dialog as they are.
                if (TextUtils.isEmpty(query)) return false;
                // The old results are cleared and the list redrawn before the request, so the new
                // matches replace them instead of being appended.
                adapter.clearMembers();
                adapter.notifyDataSetChanged();
                keyword = query;
                searchUsers();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, and "  run " is searched as
                // "run".
                String query = searchView.getQuery().toString().trim();
                if (TextUtils.isEmpty(query)) return;

                // getSystemService can return null, hence the check. Hiding leaves an already
                // hidden keyboard hidden.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }

                adapter.clearMembers();
                adapter.notifyDataSetChanged();
                // Resetting to 1 makes the callback handle the reply as a fresh search, showing
                // the list or the no-data view.
                page = 1;
                keyword = query;
                noDataView.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
                loadingDialog.show();
                searchUsers();
            }
        });

        adapter.setListener(new SearchUserAdapter.OnUserClickListener() {

            @Override
            public void onUserClick(int position) {
                // The position indexes the adapter's member list, and its id goes to the profile
                // screen as the int extra "member_id".
                int memberId = adapter.getMember(position).getMember_id();
                Intent intent = new Intent(context, SnailUserActivity.class);
                intent.putExtra("member_id", memberId);
                startActivity(intent);
            }
        });
    }

    private void searchUsers() {
        String url = ApiUtils.buildSignedUrl("api/member/search/");
        Map<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("page", String.valueOf(page));
        HttpClient.getInstance().postMultipart(url, params, null, new SearchCallback());
    }

    private class SearchCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // A parse error is logged and leaves no list, so the failure branch below runs.
            try {
                String data = ApiUtils.parseData(result);
                results = JSON.parseArray(data, MemberInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                results = null;
            }
            loadingDialog.dismiss();
            noDataView.setVisibility(View.GONE);

            // A non-empty page is appended; at page 1 this first reveals the refresh layout and
            // ends its refresh state, while later pages end a load-more.
            if (results != null && results.size() > 0) {
                adapter.addMembers(results);
                adapter.notifyDataSetChanged();
                if (page > 1)
                    refreshLayout.finishLoadMore(true);
                else {
                    refreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.finishRefresh(true);
                }
            } else if (page > 1) {
                // A failed parse ends the load-more as failed. An empty page calls
                // finishLoadMore(0, true, true): no delay, success, and no more data, so the
                // footer shows the text set in initRefresh.
                if (results == null)
                    refreshLayout.finishLoadMore(false);
                else
                    refreshLayout.finishLoadMore(0, true, true);
                // Stepping back keeps the next load-more asking for the same page, e.g. an empty
                // page 3 leaves page at 2.
                page--;
            } else {
                // At page 1 a parse failure only ends the refresh as failed, while an empty array
                // shows the no-data view.
                if (results == null)
                    refreshLayout.finishRefresh(false);
                else {
                    noDataView.setVisibility(View.VISIBLE);
                    refreshLayout.finishRefresh(true);
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            noDataView.setVisibility(View.GONE);

            // A network error undoes a load-more's page the same way an empty page does, and a
            // first search just ends its refresh as failed.
            if (page > 1) {
                refreshLayout.finishLoadMore(false);
                page--;
            } else
                refreshLayout.finishRefresh(false);
        }
    }
}
