package app.paging;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

/**
 * Remote source of paged rows. Both calls may fail with RemoteException from the remote call or
 * SQLException from the query.
 */
public  interface RemotePager 
          extends Remote
{
	
	
	/**
	 * @param offset 指定开始数据行index
	 * @param pageSize 指定返回的数据行数
	 * @return 返回指定条件下的结果集
	 */
	public List fetchPage(int offset, int pageSize) throws RemoteException, SQLException;
	
	
    /**
     * @return 返回指定条件下的记录总数
     */
    public int fetchTotalCount() throws RemoteException, SQLException;


}
