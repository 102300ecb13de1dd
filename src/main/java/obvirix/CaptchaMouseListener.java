/*
 * Makes the captcha image's lower band clickable: its left part reloads the captcha, its right
 * part exits the process.
 */
package obvirix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CaptchaMouseListener extends MouseAdapter 
{
	final PinDialog dialog;
	
	CaptchaMouseListener(PinDialog app) { dialog = app; }
	
	public void mouseClicked(MouseEvent e) 
	{
		int x = e.getX(), y = e.getY();
		if ( y >= 94 ) 
		{
			if ( x <= 75 ) dialog.reloadButton.doClick();
			else if ( x >= 164 ) System.exit(1);
		}
	}
}
