package app.table;

import java.util.ArrayList;
import java.util.List;

import app.paging.RemotePager;

/**
 * Pages over a list held in memory; each page is a copy.
 */
public class ListDataSource implements RemotePager {

	private List list;

	public ListDataSource(List list) {
		this.list = list;
	}

	public List fetchPage(int offset, int pageSize) {
		int end = (int) Math.min((long) offset + pageSize, list.size());
		return new ArrayList(list.subList(Math.min(offset, end), end));
	}

	public int fetchTotalCount() {
		return list.size();
	}
}
