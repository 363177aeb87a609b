package app.query;

/**
 * A query whose result order can be chosen (PagedHqlQuery).
 */
public interface SortableQuery
{
	public void setOrder(String sortField, boolean sortAscending);
}
