/*
 * Modal dialog, owned by a new hidden Frame, that shows text appended by updateTextArea in a
 * read-only green area and records in buttonPressed whether the user chose OK or Cancel. OK,
 * Cancel, Enter on a button and Escape all hide the dialog, which ends the blocking
 * setVisible(true) call of a caller that shows it, so buttonPressed is read after that call
 * returns. Escape and closing the window also dispose it, while the buttons only hide it and clear
 * the text.
 */
package com.drarivel.jpos;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class InterActiveHealthDialog extends JDialog	implements ActionListener
{
	private Button OK;
	private Button Cancel;
	private TextArea clientArea;	
	/**
	 * Starts as "Cancel", and every way of closing other than OK sets it to "Cancel".
	 */
	public String buttonPressed = "Cancel";

	public InterActiveHealthDialog()
	{
	    super(new Frame(), "InterActive Health Check", true);
		// Null layout: each child is placed by the absolute setBounds values below and does not
		// move when the dialog is resized.
		getContentPane().setLayout(null);				
	
		setSize(770, 550);
		setResizable(true);
		addWindowListener(new WindowListener(this));
		addKeyListener (new KeyListener(this));
		// Centering must follow setSize because it reads the current bounds; on a 1920x1080 screen
		// the 770x550 dialog lands at (575, 265).
		centerDialog();
		getTextArea();
		getButtons();

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	public void getTextArea()
	{
		clientArea = new TextArea ();
		clientArea.setBounds(20,50,730,400);
		clientArea.setEditable(false);
		clientArea.setBackground(Color.green);
		getContentPane().add(clientArea);
	}

	public void getButtons()
	{
		OK = new Button("OK");
	 	OK.setActionCommand("OK");
		OK.setName("OK");
		OK.setBounds(185, 460, 50, 25);
		OK.addActionListener(this);
		// Each button gets its own key listener so Escape and Enter work while it has focus.
		OK.addKeyListener (new KeyListener(this));
        getContentPane().add(OK); 

	    Cancel = new Button("Cancel");
	 	Cancel.setActionCommand("Cancel");
		Cancel.setName("Cancel");
		Cancel.setBounds(335, 460, 50, 25);
	    Cancel.addActionListener(this);
		Cancel.addKeyListener (new KeyListener(this));
		getContentPane().add(Cancel); 
	}

	public void centerDialog()
	{
		Dimension bounds = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle abounds = getBounds();
		setLocation((bounds.width  - abounds.width)  / 2,				
		(bounds.height - abounds.height)/ 2);
	}

	static class WindowListener extends WindowAdapter
	{
	    private final InterActiveHealthDialog dialog;
		WindowListener(InterActiveHealthDialog dialog)		{ 	this.dialog = dialog; 		}
	 	public void windowClosing(WindowEvent we)		
		{
        	dialog.setVisible(false);
			dialog.buttonPressed = "Cancel";
			dialog.dispose();
		}
		// the dialog is disposed: so is its hidden owner frame
		public void windowClosed(WindowEvent we)
		{
			dialog.getOwner().dispose();
		}
  	}

	static class KeyListener extends KeyAdapter
  	{
	    private final InterActiveHealthDialog dialog;
		KeyListener (InterActiveHealthDialog dialog)
		{
			this.dialog = dialog;
		}
		public void keyPressed(KeyEvent ke)
 		{
			if ( ke.getKeyCode()  == KeyEvent.VK_ESCAPE ) 
			{
			    dialog.buttonPressed = "Cancel";
			    dialog.setVisible(false);
			    dialog.dispose();
			}
			else if ( ke.getKeyCode() == KeyEvent.VK_ENTER )
			{			
				// The source component's name becomes the action command, so Enter on OK counts as
				// OK and Enter on any other component counts as Cancel.
				ActionEvent Ae = new ActionEvent(ke.getSource(),ActionEvent.ACTION_PERFORMED,((Component)ke.getSource()).getName());
				dialog.actionPerformed(Ae);
			}
  		}
	}
	public void actionPerformed(ActionEvent ae)
	{
		if ( ae.getActionCommand().equals("OK") )
			buttonPressed = "OK";
		else
			buttonPressed = "Cancel";

		setVisible(false);
		// Buttons only hide the dialog and empty the text, so the same instance can be shown
		// again.
		clientArea.setText("");
	}

	public void updateTextArea(String str)
	{
		// Separator is prepended, so each string starts on a new line and the area begins with an
		// empty line.
		clientArea.append(System.getProperty("line.separator")+str);
	}
}
