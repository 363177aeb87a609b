/*
 * Splits panel setup into separate buildPanel and initData calls, and FormPanel implements both.
 */
package com.elviro.common.ui;

public interface PanelSetup
{
    public  void buildPanel();
    public void  initData();
}
