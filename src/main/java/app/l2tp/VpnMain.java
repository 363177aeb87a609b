/*
 * Starts the L2TP server singleton and then calls pollAndDispatch forever. Any exception ends the
 * loop and is printed.
 */
package app.l2tp;

public class VpnMain
{
    
    public static void main(String[] args)
    {
        try
        {
            L2tpServer server = L2tpServer.getInstance();
            server.start();
            for (;;)
            {
                server.pollAndDispatch();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
