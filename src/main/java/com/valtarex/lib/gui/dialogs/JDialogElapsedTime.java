package com.valtarex.lib.gui.dialogs;

import com.valtarex.lib.util.ResourceManager;
import com.valtarex.lib.util.ThreadContinuous;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * This class displays a dialog inviting a user to wait
 * while some process completes.  It also has a cancel
 * button, and displays a count of the seconds waited.
 */
public class JDialogElapsedTime extends JDialogCentered implements ActionListener
{
	static public final String DEFAULT_PANEL = "DEFAULT_PANEL";
  public static final String CNAME = "JDialogElapsedTime";
  
  static ResourceManager res = 
    ResourceManager.getManager("com.valtarex.lib.gui.dialogs.Res");

  // instance data - components
  JPanel panelControls = new JPanel();
  JLabel jLabelStatus = new JLabel();
  JLabel jLabelElapsedTime = new JLabel();
  JButton jButtonCancel = new JButton();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  Component componentFill;

  private static String ENTER_KEY = "Enter Key";

  private Frame m_frameParent = null;

  private boolean m_bCancel = false;
  private boolean m_bParentDisabled = false;

  // the thread used to count the seconds that have elapsed
  ThreadTimeElapsed m_threadTimeElapsed = null;

  protected Vector m_vListenerList = new Vector();
  protected JPanel m_cardLayoutPanel = new JPanel();
  protected CardLayout m_cardLayout = new CardLayout();
  protected JPanel m_defaultMessagePanel = new JPanel();
  GridBagLayout gridBagLayout2 = new GridBagLayout();

  /**
   * Constructor.  The timer thread which counts the number of
   * seconds that have elapsed is started when the dialog is shown.
   */
  public JDialogElapsedTime(Frame frameParent, String szTitle, String szMsg)
  {
    super(frameParent, szTitle, false);
    try
    {
      jbInit();
			setMessage(szMsg);
      jLabelElapsedTime.setText(res.getString("JDialogElapsedTime_Please_wait_"));
      pack();
      
      m_frameParent = frameParent;
      setTitle(szTitle);
      m_bCancel = false;

      // put the focus on the cancel button
      jButtonCancel.requestFocus();

      // register the Enter key to cancel the dialog
      activateKeyboardControl();

    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  //----------------------------------------------------------------------------
  public JDialogElapsedTime(Frame frameParent, String szTitle)
  {
    this(frameParent, szTitle, "");
  }

  //----------------------------------------------------------------------------
  void jbInit() throws Exception
  {
		m_cardLayoutPanel.setLayout(m_cardLayout);
		m_defaultMessagePanel.setLayout(gridBagLayout2);
    componentFill = Box.createHorizontalStrut(8);
    jLabelStatus.setText(res.getString("JDialogElapsedTime_Connecting_to_remote"));
    jLabelElapsedTime.setText(res.getString("JDialogElapsedTime_Please_wait_"));
    panelControls.setLayout(gridBagLayout1);
    jButtonCancel.setText(res.getString("JDialogElapsedTime_Cancel"));
    jButtonCancel.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonCancel_actionPerformed(e);
      }
    });
    setResizable(false);
		
		panelControls.add(m_cardLayoutPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0
									,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 11), 0, 0));
		m_defaultMessagePanel.add(jLabelStatus,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
									,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		m_cardLayoutPanel.add(m_defaultMessagePanel, DEFAULT_PANEL);
		
		
		panelControls.add(jLabelElapsedTime, new GridBagConstraints(0, 1, 1, 1, 0.5, 0.0
									,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 11), 0, 0));
		panelControls.add(jButtonCancel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 12, 11, 11), 0, 0));
		panelControls.add(componentFill, new GridBagConstraints(0, 2, 1, 1, 0.5, 0.5
									,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 250, 25));
    getContentPane().add(panelControls, BorderLayout.CENTER);
    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    this.addWindowListener(
      new WindowAdapter()
      {
        public void windowClosing(WindowEvent e)
        {
          // on a request to close the window, close it but also cancel whatever is going on
          m_bCancel = true;  
          fireCancelButtonPressed(null);
        }
      }
      );
  }

	// adds an additional "detail" panel to the dialog for the indicated string;  the panel
	// is initially hidden and can be shown by calling showMessageForKey().
	// 
	// parameters:
	//    key		a String identifier for this panel, used for showing the indicated panel subsequently
	//    szMessages   the detail message to be added
	//
	public void addMessage(String key, String szMessages)
	{
		GridBagConstraints  gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
									,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		JLabel label = new JLabel(szMessages);
		panel.add(label, gbc);

		m_cardLayoutPanel.add(panel, key);
	}
	
	public void setMessage(String szMessage)
	{
		jLabelStatus.setText(szMessage);
		m_cardLayout.show(m_cardLayoutPanel, DEFAULT_PANEL);
	}

	// show the detail message panel corresponding to key;
	// note that the detail panel are mutually exclusive - e.g. showing one panel causes the others to be
	// hidden
	//
	// parameters:
	//    key		the "key" of the panel to be shown
	//
	public void showMessageForKey(String key)
	{
		m_cardLayout.show(m_cardLayoutPanel, key);
	}
	
  //----------------------------------------------------------------------------
  public void actionPerformed(ActionEvent e)
  {
    String szActionCommand = e.getActionCommand();
    if (szActionCommand.equals(ENTER_KEY))
    {
      doEscape();
    }
    if (szActionCommand.equals(ESCAPE_KEY))
    {
      doEscape();
    }
  }

  //----------------------------------------------------------------------------
  public void setVisible(boolean bShow)
  {
    if (bShow)
    {
      if (m_threadTimeElapsed == null)
      {
        // create & start the thread for measuring elapsed time
        m_threadTimeElapsed = new ThreadTimeElapsed();
        m_threadTimeElapsed.start();
      }
    }
    else
    {
      if (m_threadTimeElapsed != null)
      {
        // stop thread from counting seconds elapsed
        m_threadTimeElapsed.stopThread();
        m_threadTimeElapsed = null;
      }
    }
    super.setVisible(bShow);
  }

  //----------------------------------------------------------------------------
  void jButtonCancel_actionPerformed(ActionEvent e)
  {
    m_bCancel = true;
    fireCancelButtonPressed(e);
  }

  //----------------------------------------------------------------------------
  public boolean doEscape()
  {
    m_bCancel = true;
    fireCancelButtonPressed(null);
    return(false);
  }

  //----------------------------------------------------------------------------
  private void activateKeyboardControl()
  {
    // register the Enter key to cancel the dialog
    getRootPane().registerKeyboardAction(this, 
            ENTER_KEY, 
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );
  }

   /**
   * Checks to see if user canceled this dialog.
   * Note that calling this method clears the flag.
   *
   * @return true if user cancelled the dialog;
   * false if the user did not cancel the dialog.
   */
  public boolean checkCancelButton()
  {
      boolean bResult = m_bCancel;
      m_bCancel = false;
      return(bResult);
  }

  //----------------------------------------------------------------------------
  public void setEnableCancelButton(boolean bIsEnabled)
  {
    jButtonCancel.setEnabled(bIsEnabled);
  }
  
  //----------------------------------------------------------------------------
  public void setCancelButtonText(String buttonText)
  {
	  jButtonCancel.setText(buttonText);
  }
  
  //----------------------------------------------------------------------------
  public boolean isEnableCancelButton()
  {
    return(jButtonCancel.isEnabled());
  }
  
  //----------------------------------------------------------------------------
  public void disableParent()
  {
    m_frameParent.setEnabled(false);
    m_bParentDisabled = true;
  }

  //----------------------------------------------------------------------------
  public void reEnableParent()
  {
    if (m_bParentDisabled)
    {
      m_frameParent.setEnabled(true);
      m_bParentDisabled = false;
    }
  }

  /**
   * The thread for counting elapsed seconds.
   */
  //============================================================================
  class ThreadTimeElapsed extends ThreadContinuous
  {
    int m_nSecondsElapsed = 0;

    // constructor

    //--------------------------------------------------------------------------
    ThreadTimeElapsed()
    {
      // call super with the name of the thread and the delay interval
      super("Elapsed Time Dialog Counter", 1000L);
      m_nSecondsElapsed = 0;
    }

    //--------------------------------------------------------------------------
    protected void performTask()
    {
      final int nSeconds = m_nSecondsElapsed;
      SwingUtilities.invokeLater(
        new Runnable()
        {
          public void run()
          {
            try
            {
              if (nSeconds == 0)
              {
                jLabelElapsedTime.setText(res.getString("JDialogElapsedTime_Please_wait_"));
              }
              else
              {
                // display the number of seconds elapsed
                String szSeconds = Integer.toString(nSeconds);
                Object[] aoSeconds = {szSeconds};
                String szMsg = MessageFormat.format(
                  res.getString("JDialogElapsedTime_0_seconds_elapsed"), aoSeconds
                );
                jLabelElapsedTime.setText(szMsg);
              }
            }
            catch (Exception e)
            {
            }
          }
        }
      );

      m_nSecondsElapsed++;
    }
  }

  /**
   * Interface for clients to listen to events fired by this dialog.
   */
  public void addListener(ActionListener listener)
  {
    m_vListenerList.addElement(listener);
  }

  public void removeListener(ActionListener listener)
  {
    m_vListenerList.removeElement(listener);
  }

  protected void fireCancelButtonPressed(ActionEvent ae)
  {
    for (int n = 0; n < m_vListenerList.size(); n++)
    {
      ActionListener listener = (ActionListener)m_vListenerList.elementAt(n);
      listener.actionPerformed(ae);
    }
  }

}
