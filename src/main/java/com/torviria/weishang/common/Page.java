/*
 * Tracks paging state for a list: one page of data, the current page, page size, total record
 * count, and a derived page count with next and previous flags. Callers set count (and pageSize)
 * and then call countPage, because setCount alone leaves totalPage and the flags unchanged.
 * nextPage and uperPage then move currPage within 1..totalPage and refresh the flags. main
 * exercises this: count 100 gives 10 pages, it moves to page 2, then back to 1.
 */
package com.torviria.weishang.common;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class Page<T> implements Serializable{
	
	private static final long serialVersionUID = 2661878378448838312L;
	
	
	private List<T> datas;
	
	private int currPage = 1;//当前页
	private int pageSize = 10;//分页数
	private int count;//记录总数
	private int totalPage = 1;//总共页数
	
	private boolean isNextPage;
	private boolean isUperPage;

	
	/**
	 * 测试
	 */
	public static void main(String[] args) {
		
		Page<Object> page = new Page<Object>();
		List<Object> datas=new ArrayList<Object>();
		datas.add(new Object());
		page.setDatas(datas);
		page.setCount(100);
		page.countPage();
		if(page.isNextPage) page.nextPage();
		if(page.isUperPage) page.uperPage();
		System.out.println(page.toString());
	}
	
	
	public String toString() {
		Object datasStatus = null;
		if (datas == null) {
			datasStatus = new String("null");
		}else{
			datasStatus=datas.size();
		}
		// The next and previous page numbers here are computed only for display, and currPage is
		// not changed.
		int nextPage =currPage<totalPage? currPage + 1 : currPage;
		int uperPage=currPage>1&&currPage!=1? currPage - 1 : currPage;
		String toString = MessageFormat
				.format("datas.size={0},currPage={1},pageSize={2},totalPage={3},nextPage={4},uperPage={5},count={6},isNextPage={7},isUperPage={8}",
						datasStatus,currPage,pageSize, totalPage, nextPage,uperPage,count, isNextPage,isUperPage);
		return toString;
	}
	

	public void countPage(){
		// Ceiling division: count 100 with pageSize 10 gives 10 pages, count 101 gives 11. Count 0
		// gives 0, so isNextPage is false. A pageSize of 0 throws ArithmeticException.
		totalPage = count % pageSize == 0 ? count / pageSize : count / pageSize + 1;
		isNextPage = currPage < totalPage;
		isUperPage = currPage>0&&currPage!=1;
	}
	public int nextPage(){
		// At the last page currPage is returned unchanged, so repeated calls have no further
		// effect. uperPage does the same at page 1.
		if(currPage < totalPage){
			currPage = currPage + 1;
			isNextPage = currPage < totalPage;
			isUperPage = currPage > 0&&currPage!=1;
			return currPage;
		}
		return currPage;
	}

    public int uperPage(){
        if(currPage > 1){
            currPage = currPage -1;
            isNextPage = currPage < totalPage;
            isUperPage = currPage > 0&&currPage!=1;
            return currPage;
        }
        return currPage;
    }
	
	public List<T> getDatas() {
		return datas;
	}

	public void setDatas(List<T> datas) {
		this.datas = datas;
	}

	public int getCurrPage() {
		return currPage;
	}

	public void setCurrPage(int currPage) {
		this.currPage = currPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public boolean isNextPage() {
		return isNextPage;
	}
	public boolean isUperPage() {
		return isUperPage;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}


	

}
