/*
 * Asks for confirmation when the window is closing; Yes saves the window position and exits, any
 * other answer returns without action.
 */
package obvirix;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

class WindowCloseHandler extends WindowAdapter
{

	public void windowClosing(WindowEvent e) 
	{
		int n = JOptionPane.showConfirmDialog(null, "SHUT DOWN: Are you sure?", "dchndlr", JOptionPane.YES_NO_OPTION);
		if ( n == JOptionPane.YES_OPTION ) 
		{
		    Main.saveWindowPosition();
			System.exit(0);
		}
	}
}
