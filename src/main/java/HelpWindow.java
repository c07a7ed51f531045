/*
 * Shows an HTML help file in a centred, read-only Swing window where clicked links load in place.
 * The constructor turns the file into a URL, builds the pane, the button row and the window, then
 * looks up a contents page and an icon in the directory given by LocatorClass's pathString. When
 * the checkbox flag is true, a checkbox replaces the Contents button, and closing with it ticked
 * creates a flag file. isHideFlagSet checks for that file so main skips showing the window.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpWindow extends JFrame implements ActionListener {

	private final int WIDTH = 750;
	private final int HEIGHT = 625;

	static final String HIDE_FLAG_FILENAME = "HideFirstWindow.txt";
	
	private JEditorPane m_EditorPane;
	private URL m_HelpURL, m_ContentsURL;

	private boolean m_ShowOnceFlag;
	private JCheckBox m_ShowCheckbox;
	
	public HelpWindow(String title, String filename) {
		this(title, filename, false);
	}

	public HelpWindow(String title, String filename, boolean showcheckbox) {
		
		super(title);
		// Selects checkbox mode (hide flag on close) or plain help mode (Contents button);
		// addButtons and actionPerformed both read this flag.
		m_ShowOnceFlag = showcheckbox;

        File tmpFile = new File(filename);
        
        // If the file is missing or its URL conversion fails, m_HelpURL stays unset and only a
        // message dialog reports it; the window is still built.
        if (tmpFile.exists()) {
        	try {
        		m_HelpURL = tmpFile.toURL();
        	}
        	catch (Exception e) {
        		JOptionPane.showMessageDialog(null, 
        									"Exception thrown: " + e.getMessage());
        	}
		}
		else {
			JOptionPane.showMessageDialog(null, 
											"Help file not found: " + filename);
		}
		
		m_EditorPane = new JEditorPane();
		m_EditorPane.setEditable(false);
		try {
			m_EditorPane.setPage(m_HelpURL);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Only ACTIVATED events, which are clicks, navigate; hover enter and exit events fall
		// through, and load failures are just printed.
		m_EditorPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent ev) {
				try {
					if (ev.getEventType() ==
							HyperlinkEvent.EventType.ACTIVATED)
						m_EditorPane.setPage(ev.getURL());
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		
		getContentPane().add(new JScrollPane(m_EditorPane)); 
		addButtons();
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Size and position are set before setVisible, so the window first appears in its final
		// place.
		calculateLocation();
		setVisible(true);

		LocatorClass locator = new LocatorClass();

        tmpFile = new File(locator.pathString + "/contents_help.htm");
        
        // Fall back to the help page itself when no contents page exists
        if (tmpFile.exists()) {
        	try {
        		m_ContentsURL = tmpFile.toURL();
        	}
        	catch (Exception e) {
        		m_ContentsURL = m_HelpURL;
        	}
		}
		else {
			m_ContentsURL = m_HelpURL;
		}
        
		// The icon, like the contents page, is read from the locator's pathString directory.
		Image image = Toolkit.getDefaultToolkit().
							getImage(locator.pathString + "/GRAPH05.GIF");
		
		if (image != null) {
			this.setIconImage(image);
		}
	}
	
//-------------------------------------------------------------------------        

	public void actionPerformed(ActionEvent e){
		
		String strAction = e.getActionCommand();
		
		try {
			// Commands are the component labels; the checkbox's own action command is its label,
			// so ticking it matches neither branch and does nothing here.
			if (strAction == "Contents") {
				m_EditorPane.getPage();
				m_EditorPane.setPage(m_ContentsURL);
			}
			
			if (strAction == "Close") {
				// m_ShowOnceFlag is tested first because m_ShowCheckbox is null in plain help
				// mode.
				if (m_ShowOnceFlag && m_ShowCheckbox.isSelected()) {
					// The presence of this flag file hides the window on later starts
					LocatorClass locator = new LocatorClass();
			        File tmpFile = new File(locator.pathString + "/" + 
							HIDE_FLAG_FILENAME);
			        try {
				        // Any failure to create the flag file is ignored, and the window still
				        // closes.
				        tmpFile.createNewFile();
			        }
			        catch (Exception ex) {
			        	
			        }
				}
				// A synthetic WINDOW_CLOSING goes through DISPOSE_ON_CLOSE, so Close acts like the
				// title bar's close button.
				processWindowEvent(new WindowEvent(this, 
			            		WindowEvent.WINDOW_CLOSING));
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

//-------------------------------------------------------------------------        

	private void addButtons() {
		// Only one of the checkbox and the Contents button is created; the other stays null and is
		// never added.
		m_ShowCheckbox = null;
		JButton btncontents = null;
		if (m_ShowOnceFlag) {
			m_ShowCheckbox = new JCheckBox("Don't show this screen again");
			m_ShowCheckbox.addActionListener(this);
		}
		else {
			btncontents = new JButton("Contents");
			btncontents.addActionListener(this);
		}
		
		JButton btnclose = new JButton("Close");
		btnclose.addActionListener(this);

		JPanel panebuttons = new JPanel();
		
		if (m_ShowOnceFlag) {
			panebuttons.add(m_ShowCheckbox);
		}
		else {
			panebuttons.add(btncontents);
		}
		panebuttons.add(btnclose);
		
		// "South" puts the row under the scroll pane, which the content pane's default
		// BorderLayout places in the centre.
		getContentPane().add(panebuttons, "South");
	}

//-------------------------------------------------------------------------        

	private void calculateLocation() {
		Toolkit tlKit = Toolkit.getDefaultToolkit();
		Dimension screendim = tlKit.getScreenSize();
		this.setSize(new Dimension(WIDTH, HEIGHT));
		// For example, on a 1920x1080 screen the 750x625 window lands at (585, 227): (1920-750)/2
		// = 585 and (1080-625)/2 = 227 after integer division.
		int locationx = ((int)screendim.getWidth()-WIDTH)/2;
		int locationy = ((int)screendim.getHeight()-HEIGHT)/2;
		this.setLocation(locationx, locationy);
	}

//-------------------------------------------------------------------------        
    
	public static boolean isHideFlagSet() {
	    LocatorClass locator = new LocatorClass();
	    String filename = locator.pathString + "/" + 
							HelpWindow.HIDE_FLAG_FILENAME;
	        
	    File tmpFile = new File(filename);

	    // Only the file's existence counts; its contents are never read.
	    if (tmpFile.exists()) {
	    	return true;
	    }
	    else {
	    	return false;
	    }
	}

//-------------------------------------------------------------------------        
	
	public static void main(String[] args) {
		if (!isHideFlagSet()) {
			// args[0] must be the help file path; with no arguments this throws
			// ArrayIndexOutOfBoundsException.
			new HelpWindow("", args[0], true);
		}
	}

}
