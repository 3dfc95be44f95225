package com.valtarex.lib.gui.dialogs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A dialog that is centred on its owner when shown. The Escape key delivers the
 * ESCAPE_KEY action command to the dialog, when the dialog is an ActionListener.
 */
public class JDialogCentered extends JDialog
{
  public static final String ESCAPE_KEY = "Escape Key";

  public JDialogCentered(Frame frameOwner, String szTitle, boolean bModal)
  {
    super(frameOwner, szTitle, bModal);
    getRootPane().registerKeyboardAction(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (JDialogCentered.this instanceof ActionListener)
        {
          ((ActionListener)JDialogCentered.this).actionPerformed(e);
        }
      }
    }, ESCAPE_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  public void setVisible(boolean bShow)
  {
    if (bShow)
    {
      setLocationRelativeTo(getOwner());
    }
    super.setVisible(bShow);
  }
}
