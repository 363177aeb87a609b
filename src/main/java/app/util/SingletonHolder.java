/*
 * Holds one eagerly created EmoticonTextPane subclass instance; the private constructor forces
 * callers through getInstance.
 */
package app.util;

import app.chat.emoticon.EmoticonTextPane;

/**
 * 单例模式单子类（用法：别从new一个对象，用SingletonHolder.getInstance()来获得该对象，be careful！！！）
 *
 */
public final class SingletonHolder extends EmoticonTextPane{
	
	private static final SingletonHolder INSTANCE = new SingletonHolder();
    
    private SingletonHolder(){}
    
    public static SingletonHolder getInstance(){
        return INSTANCE;
    }
}
