/*
 * An always-editable JComboBox that attaches a ComboAutoCompleter to itself. Every constructor
 * hands its items to JComboBox and then calls initCompleter, so each instance gets a completer
 * whichever constructor is used. autoComplete forwards a string to that completer, getText2 and
 * setText2 work directly on the editor's text field, and containsItem scans the model.
 */
package com.elviro.common.ui;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class AutoCompleteComboBox extends JComboBox
{
	private ComboAutoCompleter autoCompleter;
  
	public AutoCompleteComboBox()
	{
		super();
		initCompleter();
	}
	public AutoCompleteComboBox(ComboBoxModel _model)
	{
		super(_model);
		initCompleter();
	}
	public AutoCompleteComboBox(Object[] _obj)
	{
		super(_obj);
		initCompleter();
	}
	public AutoCompleteComboBox(List _list)
	{
		// A List that is not already a Vector is copied into a new Vector, since this JComboBox
		// constructor takes a Vector.
		super(_list instanceof Vector ? (Vector)_list : new Vector(_list));
		initCompleter();
	}
	private void initCompleter()
	{
		// Editable mode is set before the completer is built, so the combo has an editor text
		// field when the completer is created.
		this.setEditable(true);
		autoCompleter = new ComboAutoCompleter(this);
	}
  
	public void autoComplete(String str)
	{
		// The completer receives the string's full length as its second argument, so "ab" is
		// passed with 2.
		autoCompleter.complete(str,str.length());
	}
  
	public String getText2()
	{
		// The cast throws ClassCastException if a custom editor whose component is not a
		// JTextField is installed.
		return ((JTextField)getEditor().getEditorComponent()).getText();
	}
	public void setText2(String _s)
	{
		((JTextField)getEditor().getEditorComponent()).setText(_s);
	}
    public boolean containsItem(String keyword)
    {
        for(int i=0;i<this.getModel().getSize();i++)
        {
           // Each element is compared through its string form, so a null element matches the
           // keyword "null".
           if((""+this.getModel().getElementAt(i)).equals(keyword))
           {
                return true;
           }
        }
        return false;
    }
  
	public static void main(String[] args)
	{
		JFrame frame = new JFrame();
		Object[] lists={"zzz","zba","aab","abc","aab","dfg","aba","hpp","pp","hlp","dkl","dxx"};
		// The array is sorted in place before it is shown, and the duplicate "aab" stays.
		Arrays.sort(lists);
		AutoCompleteComboBox autoCombo = new AutoCompleteComboBox(lists);
    
		// An index of -1 starts the demo with nothing selected.
		autoCombo.setSelectedIndex(-1);
		frame.getContentPane().add(autoCombo);
		frame.setSize(400,80);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
