/*
 * Swing list renderer that colours each entry by which of an UpdatingThread's result lists holds
 * its text: red, then green, then orange, otherwise black. th must be assigned before the list
 * first paints, since every render reads its lists.
 */
package it.jrc.geocoder.test.debug.xml;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class MyRenderer extends DefaultListCellRenderer
{
    public UpdatingThread th=null;
    public MyRenderer()
    {
        // Opaque so the cell paints its own background behind the coloured text.
        setOpaque(true);
    }
    
    public Component getListCellRendererComponent(JList<?> list, 
                                                  Object value,
                                                  int index,
                                                  boolean isSelected, 
                                                  boolean cellHasFocus)
    {
        Component ret= super.getListCellRendererComponent(list, 
                                                    value, 
                                                    index, 
                                                    isSelected, 
                                                    cellHasFocus);
        // Red is tested first, so a name present in several lists shows red.
        if(th.red.contains(value.toString()))
        {
            ret.setForeground(Color.red);
        }
        else if(th.green.contains(value.toString()))
        {
            ret.setForeground(Color.green);
        }
        else if(th.orange.contains(value.toString()))
        {
            ret.setForeground(Color.orange);
        }
        else
        {
            ret.setForeground(Color.black);            
        }
        return ret;
    }
}
