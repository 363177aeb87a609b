/*
 * Pages an HQL query for the remote pager: fetchPage runs the query plus its order clause through
 * HibernateHelper.list with the given offset and size, and fetchTotalCount prefixes "select
 * count(*) " to the same text, so the HQL must begin at its from clause. setOrder replaces the
 * order clause.
 */
package app.hibernate;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import app.paging.RemotePager;

import app.log.LogConfig;

import app.query.SortableQuery;

import org.apache.log4j.Logger;

public class PagedHqlQuery implements RemotePager, SortableQuery
{
	private static Logger logger = LogConfig.getLogger(PagedHqlQuery.class);
	private String hql;
	private String orderBy = "";
	private Hashtable params = null;

	public PagedHqlQuery(String hql, String orderClause, Hashtable bindParams) throws Exception
	{
		this.hql = null;
		
		if (hql == null)
			throw new Exception("The hibernate qury object is null!");
		this.hql = hql;
		orderBy = orderClause;
		// An empty table is kept as null so no where clause is generated.
		if (bindParams != null && bindParams.size() > 0)
			params = bindParams;
	}

	public List fetchPage(int start, int limit) throws RemoteException, SQLException
	{
		return HibernateHelper.list(hql + " " + orderBy, params, start, limit);
	}

	public int fetchTotalCount() throws RemoteException, SQLException
	{
		List result = HibernateHelper.list("select count(*) " + hql, params, -1, -1);
		if (result.size() > 0)
			return ((Number)result.get(0)).intValue();
		else
		{
			logger.error("Can't get the recort count number");
			return 0;
		}
	}

	public void setOrder(String sortField, boolean sortAscending)
	{
		orderBy = " order by " + sortField + " " + (sortAscending ? "asc" : "desc");
	}
}
