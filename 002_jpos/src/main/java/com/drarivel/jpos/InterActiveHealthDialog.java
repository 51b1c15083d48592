/*
 * A modal AWT dialog shows text lines in a read-only green text area and records which of two
 * buttons dismissed it in the public buttonPressed field. The constructor sizes and centres the
 * window, then places the text area and buttons at fixed positions because the layout is null. OK,
 * Cancel, Enter on a focused button, Escape and the window close box all hide the dialog, and
 * Escape and the close box also dispose it. Because the dialog is modal, setVisible(true) blocks
 * until one of these hides it, after which buttonPressed holds the choice.
 */
package com.drarivel.jpos;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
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

public class InterActiveHealthDialog extends Dialog implements ActionListener {

	private Button OK,Cancel;
	private TextArea clientArea;
	/**
	 * Defaults to "Cancel", so a dialog dismissed any way other than OK reports Cancel.
	 */
	public String buttonPressed = "Cancel";
	public InterActiveHealthDialog() {
		super (new Frame(),"InterActive Health Check", true);
		setLayout(null);
		setSize(770,500);
		setResizable(false);
		addWindowListener(new WindowListener());
		addKeyListener(new KeyListener());
		// centerDialog reads getBounds, so it must run after setSize; for example, on a 1920x1080
		// screen the 770x500 window lands at (575, 290).
		centerDialog();
		getTextArea();
		getButtons();
	}
	/**
	 * Add the text area to display the responce of SmartCard.
	 */
	public void getTextArea(){
		clientArea = new TextArea();
		clientArea.setBounds(20,50, 730,400);
		clientArea.setEditable(false);
		clientArea.setBackground(Color.green);
		add(clientArea);
	}
	/**
	 * ADD the buttons.
	 */
	public void getButtons() {
		OK = new Button ("OK");
		OK.setActionCommand("OK");
		OK.setName("OK");
		OK.setBounds(185,460,50,25);
		OK.addActionListener(this);
		OK.addKeyListener(new KeyListener());
		add(OK);

		Cancel = new Button("Cancel");
		Cancel.setActionCommand("Cancel");
		Cancel.setName("Cancel");
		Cancel.setBounds(335,460,50,25);
		Cancel.addActionListener(this);
		Cancel.addKeyListener(new KeyListener());
		add(Cancel);
	}
	/**
	 * Center the Dialog.
	 */
	public void centerDialog() {
	    Dimension bounds = Toolkit.getDefaultToolkit().getScreenSize();
	    Rectangle abounds = getBounds();
	    setLocation((bounds.width - abounds.width)/2,
	        (bounds.height - abounds.height)/2);
	}
	class WindowListener extends WindowAdapter{
		public void windowClosing(WindowEvent we) {
			setVisible (false);
			buttonPressed="Cancel";
			dispose();
		}
		// the dialog is disposed: so is its hidden owner frame
		public void windowClosed(WindowEvent we) {
			getOwner().dispose();
		}
	}
	class KeyListener extends KeyAdapter{
		public void keyPressed(KeyEvent ke){
			if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
				buttonPressed = "Cancel";
				setVisible(false);
				dispose();
			}
			else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter is routed through actionPerformed with the focused component's name as the
				// command; this works because each button's name equals its action command, and
				// any other name counts as Cancel.
				ActionEvent Ae = new ActionEvent(ke.getSource(), ActionEvent.ACTION_PERFORMED, ((Component)ke.getSource()).getName());
				actionPerformed(Ae);
			}
		}
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("OK")) {
			buttonPressed = "OK";
		} else {
			buttonPressed = "Cancel"; 
		}
		// This only hides the dialog, unlike the Escape and close paths, which also dispose it.
		setVisible(false);
	}

	public void updateTextArea(String str){
		// Each string is preceded by a newline, so the text area starts with an empty first line.
		clientArea.append("\n"+str);
		
	}
}
