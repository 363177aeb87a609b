/*
 * Callback that receives each line another process sends to the running instance.
 */
package app.instance;

/**
 * 他のインスタンスから送信された行を受け取るリスナ。
 */
public interface LineListener {

    void onLine(String line);

}
