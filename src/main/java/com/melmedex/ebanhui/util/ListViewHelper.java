/*
 * Installs itself as a ListView's scroll listener and, when scrolling stops with the last data
 * item showing and hasMore is true, asks the registered listener for more; refresh asks that
 * listener to reload. Callers set hasMore, which starts false.
 */
package com.melmedex.ebanhui.util;

import android.widget.AbsListView;
import android.widget.ListView;

import java.util.List;

public class ListViewHelper implements AbsListView.OnScrollListener {

	
	public boolean inUpdate;
	public boolean isGettingMore;
	public boolean hasMore;
	
	ListView listView;
	/**
	 * Only its size is read, to find the last item's position.
	 */
	List<?> dataList;
	
	public interface OnListViewUpdateListener {
		void onRefresh();
		void onGetMore();
	}
	
	OnListViewUpdateListener updateListener;
	

	public ListViewHelper(ListView listView, List<?> dataList) {
		
		this.listView = listView;
		this.dataList = dataList;
		// Replaces any scroll listener already on this ListView.
		listView.setOnScrollListener(this);
		
		inUpdate = false;
		isGettingMore = false;
		hasMore = false;
	}
	
	public void setOnUpdateListener(OnListViewUpdateListener listener) {
		this.updateListener = listener;
	}
	
	public void refresh(){
		if(updateListener != null){
			updateListener.onRefresh();
		}
	}

	public void getMore() {
		if(updateListener != null) {
			updateListener.onGetMore();
		}
		
	}
	

	@Override
	public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// 滚动停止且已到列表底部时加载更多
		if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listView.getLastVisiblePosition() == dataList.size()-1){
			
			// With 20 items this fires when position 19 is the last visible; header views count as
			// positions and would shift this.
			if(hasMore){
				
				getMore();
				
			}
		}
	}

}
