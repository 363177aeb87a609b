/*
 * A single shared Swing form panel with a restore button and a backup button, each with a
 * localized label. Backup zips a fixed set of configuration files, the license file and the
 * default and db entries into a user-chosen .bck archive. Restore asks for confirmation. It then
 * works on a background thread: it shuts down the database, unzips the archive over the working
 * directory, reloads configuration, views, loaders and the connector, and exits the application.
 * The action commands set in buildPanel are the strings actionPerformed compares to pick the
 * operation.
 */
package app.backup;

import app.hibernate.HibernateHelper;
import app.hibernate.SessionManager;

import app.i18n.ResourceManager;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.FileDialogs;
import com.elviro.common.ui.FormPanel;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.NodeConfig;
import com.elviro.vpn.gui.ClientConfigView;
import com.elviro.vpn.gui.MainFrame;
import com.elviro.vpn.gui.ServerConfigView;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import app.archive.ZipUtil;

import ixsano.SocketConnector;

import events.VpnEvent;

import loader.DataLoader;

import startup.StartupInit;

public class BackupRestorePanel extends FormPanel {
    private JButton backupButton = new JButton();

    private JButton restoreButton = new JButton();
    
    private static File currentFile = null;

    private JList fileList = null;

    private static BackupRestorePanel instance = null;

    /**
     * Creates the panel lazily on the first call and returns that same object afterwards; because
     * the constructor is private, this is the only way to get a panel.
     */
    public static BackupRestorePanel getInstance() {
        if (instance == null) instance = new BackupRestorePanel();
        return instance;
    }

    private BackupRestorePanel() {
        buildPanel();
    }

    /**
    * Used to create the panel, completely (form and action handlers)
    */
    @Override
    public void buildPanel() {
        // Runs first because contentPanel and constraints, used below, come from the superclass.
        super.buildPanel();

        // Lays out a two-row grid with the restore label and button in row 0 and the backup ones
        // in row 1; gridx++ moves each button to column 1.
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;

        contentPanel.add(new JLabel(ResourceManager.getBundleString("vpn", "restoreVPNX")), constraints);
        constraints.gridx++;
        contentPanel.add(restoreButton, constraints);        
        restoreButton.setText(ResourceManager.getDefaultString("restore"));
        restoreButton.addActionListener(this);
        // These command strings must match the literals compared in actionPerformed, or the click
        // does nothing here.
        restoreButton.setActionCommand("restore");       
        
        constraints.gridy++;
        constraints.gridx = 0;
        contentPanel.add(new JLabel(ResourceManager.getBundleString("vpn", "backupVPNX")), constraints);
        constraints.gridx++;
        contentPanel.add(backupButton, constraints);
        backupButton.setText(ResourceManager.getDefaultString("backup"));
        backupButton.addActionListener(this);
        backupButton.setActionCommand("backup");
    }


    /**
    * Gets our file list
    */
    private JScrollPane buildFileList() {
        // Builds the list of entries in ./db only on the first call; later calls return null
        // because fileList is already set.
        JScrollPane scrollPane = null;
        if (fileList == null) {
            File dir = new File("./db");
            File[] files = dir.listFiles();
            fileList = new JList(dir.listFiles());
            fileList.setName("Import List");
            fileList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            scrollPane = new JScrollPane(fileList);
        }
        return scrollPane;
    }
    
    private static void runBackup(){
    	ZipUtil zipUtil = new ZipUtil(true, true);
    	// A null result from the dialog ends the backup before any archive is written.
    	String fileName = FileDialogs.chooseFile(1, ".bck", "VPN-X_Server_Backup_"+ CommonUtils.formatCurrentDate(11), ResourceManager.getBundleString("vpn", "backupVPNX"));
    	
		if(fileName == null)
			return;
		
		// Appends the extension when the user omitted it, so "mybackup" becomes "mybackup.bck".
		if (!fileName.endsWith(".bck"))
			fileName+=".bck";
    	
    	// Each call adds one path, relative to the working directory, to the same archive;
    	// closeZip must come last to finish it.
    	zipUtil.zipFile(fileName, "config_server.properties");
    	zipUtil.zipFile(fileName, "config_client.properties");
    	zipUtil.zipFile(fileName, "config_client.properties");
    	zipUtil.zipFile(fileName, "pwdreminder.properties");
    	zipUtil.zipFile(fileName, "proxy.properties");	
    	zipUtil.zipFile(fileName, "license_key.lic");	
    	zipUtil.zipFile(fileName, "default");
    	zipUtil.zipFile(fileName, "db");
    	zipUtil.closeZip();   	
    }
    
    /**
     * Passing null makes the user pick a file; a non-null path skips the dialog, so other callers
     * can restore a known archive.
     */
    public static void runRestore(String filePath){
    	if(filePath == null)
    		filePath = FileDialogs.chooseFile(0, ".bck", null, ResourceManager.getBundleString("vpn", "restoreVPNX"));
    	
		if(filePath == null)
			return;
		
    	// The anonymous Runnable can only capture effectively final locals, and filePath is
    	// reassigned above.
    	final String path = filePath;
    	
    	// Cancelling or closing the dialog returns before anything is shut down or overwritten.
    	int x = JOptionPane.showConfirmDialog(null, ResourceManager.getBundleString("vpn", "shutdownVPNXServerBeforRestore"), ResourceManager.getDefaultString("confirm"), JOptionPane.OK_CANCEL_OPTION);
    	if (x != JOptionPane.OK_OPTION) return;
    	
    	// Runs off the caller's thread, which is the event thread when the button is clicked, so
    	// the 5-second wait and the unzip do not freeze the UI.
    	new Thread(new Runnable(){
    		public void run(){
    	    	try{
    	    		// Paired with notifyState(20001) in the finally block, so the closing
    	    		// notification is sent on success and on failure.
    	    		VpnEvent.notifyState(20000);
    	    		// Shut down the database server.
    	    		HibernateHelper.executeSql("SHUTDOWN");
    	    		SessionManager.closeSession(); // its connection died with the database
    	    		CommonUtils.sleepMillis(5000L); //wait a while.
    	    		NodeConfig.getInstance().reset();
    	    		ZipUtil zipUtil = new ZipUtil(false);
    	    		// Extracts into "./", replacing the files the backup stored under the same
    	    		// relative paths.
    	    		zipUtil.unzipFile(path, "./");    	    		
    	    		// Reloads only after extraction, so the stored config and the views refreshed
    	    		// next reflect the restored files.
    	    		ConfigStore.reload();     	    		

    	    		ServerConfigView.getInstance().initData();
    	    		ClientConfigView.getInstance().initData();   	    		
    	    		
    	            DataLoader.getInstance().initData();
    	            StartupInit.initialize();

    	            SocketConnector.getInstance().reset();

    	            JOptionPane.showMessageDialog(MainFrame.getFrame(), ResourceManager.getBundleString("vpn", "restoreSuccessfullyShouldRestartVPN"), ResourceManager.getDefaultString("message"), JOptionPane.INFORMATION_MESSAGE);  
    	    		// Runs after the user dismisses the modal success message.
    	    		MainFrame.exit(0, true);
    	    	}catch(Exception ex){
    	    		ex.printStackTrace();
    	    		JOptionPane.showMessageDialog(MainFrame.getFrame(), String.valueOf(ex), ResourceManager.getDefaultString("message"), JOptionPane.ERROR_MESSAGE);
    	    		
    	    	}finally{
    	    		VpnEvent.notifyState(20001);	        		
    	    	}
    		}
    	}).start();
    	
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // Compares the inherited actionCommand after the superclass handler has run; commands
        // other than "backup" and "restore" do nothing here.
        if(actionCommand.equals("backup")){
        	runBackup();
        	return;
        }
        if(actionCommand.equals("restore")){
        	runRestore(null);
        	return;
        }
    }    
}
