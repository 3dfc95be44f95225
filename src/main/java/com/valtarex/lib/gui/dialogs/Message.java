package com.valtarex.lib.gui.dialogs;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal message boxes.
 */
public final class Message
{
  private Message()
  {
  }

  /**
   * Show a message and wait until the user closes it.
   *
   * @param parent the window to centre on, or null
   * @param szMessage the message
   */
  public static void show(Component parent, String szMessage)
  {
    JOptionPane.showMessageDialog(parent, szMessage);
  }
}
