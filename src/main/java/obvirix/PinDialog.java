/*
 * Builds a modal dialog that shows the JForex login captcha above a PIN text field. Because the
 * dialog is modal, setVisible(true) in the constructor blocks until Login hides it or the window
 * closes, so the caller can read pinField once construction returns. Reload, from the button or
 * the image's click shortcut, fetches a fresh captcha.
 */
package obvirix;

import com.dukascopy.api.system.ClientFactory;
import com.dukascopy.api.system.IClient;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PinDialog extends JDialog implements ActionListener 
{
	public JTextField pinField;
	private JButton loginButton = new JButton("Login");
	JButton reloadButton = new JButton("Reload");
	private JLabel captchaLabel = new JLabel();
	private IClient client;
	private String loginUrl;

	public PinDialog( JFrame owner, IClient client, String loginUrl, int xPos, int yPos ) 
	{
		super( owner, "Enter JForex PIN code", true );
		this.client = client;
		this.loginUrl = loginUrl;
		// Any exception here is swallowed: if the captcha fetch fails, the dialog is never shown
		// and pinField stays null.
		try 
		{
			captchaLabel.setIcon(new ImageIcon( client.getCaptchaImage(loginUrl)) );
			
			captchaLabel.addMouseListener( new CaptchaMouseListener(this) );
	
			pinField = new JTextField();

			JPanel panel=new JPanel();
			panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
			panel.add( captchaLabel );
			panel.add( pinField );
			getContentPane().add( panel);
	  
			JPanel panel2=new JPanel();
			panel2.add( loginButton );
			loginButton.addActionListener(this);
			panel2.add( reloadButton );
			reloadButton.addActionListener(this);
			getContentPane().add( panel2, BorderLayout.SOUTH );
			
			setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
			pack();
			// A position of 0,0 is treated as unset and leaves the default placement.
			if ( xPos != 0 || yPos != 0 ) setLocation( xPos, yPos );
			URL iconUrl = getClass().getResource( "/tymdc/tymicon.png" );
			if ( iconUrl != null )
			{
				setIconImage( Toolkit.getDefaultToolkit().getImage( iconUrl ));
			}
			setVisible( true );
		} catch(Exception e) {}
	}

	public void actionPerformed(ActionEvent e) 
	{
		if ( e.getSource() == loginButton ) 
		{
			setVisible( false );
			dispose();
		} 
		else if ( e.getSource() == reloadButton ) 
		{
			try 
			{
				// The new captcha comes from ClientFactory's default client, not the one passed
				// in.
				IClient defaultClient = ClientFactory.getDefaultInstance();
				captchaLabel.setIcon(new ImageIcon(defaultClient.getCaptchaImage(loginUrl)));
			}
			catch( Exception ex ) {}
		}
	}
}
