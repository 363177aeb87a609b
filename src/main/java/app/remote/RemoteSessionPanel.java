/*
 * Builds a Swing panel holding a tab with a remote desktop view of one host and shows it in a
 * frame on request. getInstance keeps a static list so each host name maps to one shared panel,
 * and showWindow creates its frame once and reuses it afterwards.
 */
package app.remote;

import app.i18n.ResourceManager;

import com.elviro.common.ui.PanelFrame;
import com.elviro.vpn.gui.ChatResources;
import browser.UrlBar;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class RemoteSessionPanel extends JPanel{
	private String host="127.0.0.1";
	private JTabbedPane tabs=null;
	private RemoteDesktopPanel rdpPanel=null;
	private UrlBar connector=null;
	private PanelFrame window=null;
	static private List<RemoteSessionPanel> instances = new ArrayList<RemoteSessionPanel>();
	public static RemoteSessionPanel getInstance(String host){
		RemoteSessionPanel instance=null;
		if(instances.size()==0){
			instance = new RemoteSessionPanel(host);
			((List)instances).add(instance);
			return instance;
		}else{
			Iterator<RemoteSessionPanel> it = (Iterator)instances.iterator();
			while(it.hasNext()){
				instance = it.next();
				if(instance.getHost().equals(host)){
					return instance;
				}
			}
			
			instance = new RemoteSessionPanel(host);
			((List)instances).add(instance);
			return instance;
		}

		
	}
	private RemoteSessionPanel(String host){
		this.host=host;
		init();
	}
	
	public void init(){		
		this.setLayout(new BorderLayout());
		this.setSize(300, 200);
		JTabbedPane tabs=createTabs();
		this.add(tabs,BorderLayout.CENTER);
	}
	
	private JTabbedPane createTabs(){
		// Built once; later calls return the same tabbed pane.
		if(tabs==null){
			tabs=new JTabbedPane();
			ChatResources.load();
			rdpPanel = new RemoteDesktopPanel(this.host);
			connector = new UrlBar();
			connector.setText(this.host);
			tabs.addTab(ResourceManager.getBundleString("remote", "windowsRDP"), ChatResources.getIcon("windowsRDP"), rdpPanel);
		}
		
		return tabs;
	}
	public void showWindow(){
		
		
		if(window==null){
			window = new PanelFrame(this);
			window.setIconImage(ChatResources.getIcon("remote32").getImage());
			window.setTitle(ResourceManager.getBundleString("remote", "remoteDesktop"));
			window.setSize(600, 480);
		}
		window.setVisible(true);
	}
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
		// rdpPanel is created by createTabs during construction, so it already exists here.
		rdpPanel.setAddress(host);
	}
}
