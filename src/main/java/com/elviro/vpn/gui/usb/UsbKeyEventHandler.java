/*
 * Turns USB key events into warnings and shutdown actions. Only events of type 2 are handled: they
 * are dispatched on their code, and every case acts only when status is -1. Code 1 covers a key
 * that is missing or removed and treats client and non-client installations differently. Codes 2
 * to 4 each show one warning, and only when the event carries no message. The single shared
 * instance is created eagerly, and the private constructor prevents any others.
 */
package com.elviro.vpn.gui.usb;

import javax.swing.JOptionPane;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.gui.MainFrame;

import events.VpnEvent;
import events.VpnEventListener;
import app.i18n.ResourceManager;

public class UsbKeyEventHandler implements VpnEventListener
{
    private static UsbKeyEventHandler INSTANCE = new UsbKeyEventHandler();

    public static UsbKeyEventHandler getInstance()
    {
        return INSTANCE;
    }

    private UsbKeyEventHandler()
    {
    }

    public void onEvent(VpnEvent event)
    {
        // Events of any other type are ignored.
        if (event.getType() != 2)
        {
            return;
        }

        switch (event.getCode())
        {
        case 1:
            if (event.status == -1)
            {
                // keep stopping the VPN every five seconds from now on
                if (VpnSettings.getInstance().isClient() == false && event.getMessage() == null)
                {
                    // The loop has no exit condition, so it runs until the process ends. It is
                    // started before the dialogs below, so it keeps running while they block.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            while (true)
                            {
                                CommonUtils.sleepMillis(5000L);
                                VpnController.getInstance().stop();
                            }
                        }
                    }.start();
                }

                // A null message means the key was not found. A message of exactly "removed" stops
                // the VPN, warns, and calls MainFrame.exit. Any other message does nothing in this
                // block.
                if (event.getMessage() == null)
                {
                    JOptionPane.showMessageDialog(MainFrame.getFrame(), ResourceManager.getBundleString("usb", "cantFindUSBKey"), ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
                }
                else
                {
                    if (event.getMessage().equals("removed"))
                    {
                        // The VPN is stopped before the modal warning, so it is already down while
                        // the user reads the message.
                        VpnController.getInstance().stop();
                        JOptionPane.showMessageDialog(MainFrame.getFrame(), ResourceManager.getBundleString("usb", "usbKeyRemoved"), ResourceManager.getDefaultString("warning"),
                                JOptionPane.WARNING_MESSAGE);
                        MainFrame.exit(-1, true);
                    }
                }

                // Traced for a non-client with a null message: the stopping thread starts,
                // cantFindUSBKey is shown, plugUSBDongleRestartVPN is shown, and then
                // MainFrame.exit is called. A non-client with a message other than "removed" gets
                // only cantFindUSBKey.
                if (!VpnSettings.getInstance().isClient())
                {
                    if (event.getMessage() == null)
                    {
                        JOptionPane.showMessageDialog(MainFrame.getFrame(), ResourceManager.getBundleString("usb", "plugUSBDongleRestartVPN"), ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
                        MainFrame.exit(-1, true);
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(MainFrame.getFrame(), ResourceManager.getBundleString("usb", "cantFindUSBKey"), ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
                    }
                }
            }

            break;
        // Codes 2, 3 and 4 share one pattern: status -1 with no message shows a single warning
        // (userPINError, craError, soPINError). Unlike code 1, these dialogs have no parent frame,
        // and any message suppresses them.
        case 2:
            if (event.status == -1)
            {
                if (event.getMessage() == null)
                {
                    JOptionPane.showMessageDialog(null, ResourceManager.getBundleString("usb", "userPINError"), ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
                }
            }

            break;
        case 3:
            if (event.status == -1)
            {
                if (event.getMessage() == null)
                {
                    JOptionPane.showMessageDialog(null, ResourceManager.getBundleString("usb", "craError"), ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
                }
            }

            break;
        case 4:
            if (event.status == -1)
            {
                if (event.getMessage() == null)
                {
                    JOptionPane.showMessageDialog(null, ResourceManager.getBundleString("usb", "soPINError"), ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
                }
            }

            break;
        // Other codes of type 2 are ignored.
        default:
            break;
        }
    }

}
