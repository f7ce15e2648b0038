/*
 * Table model for PDF tables that gives every cell a new StringRenderer and reports a header once
 * column identifiers are set.
 */
package com.obtaren.msms.trendanalysis.licensing.report.pdf;

import com.obtaren.msms.trendanalysis.licensing.report.renderers.IRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.StringRenderer;

import javax.swing.table.DefaultTableModel;

public class PDFTableModel extends DefaultTableModel
{
  private static final long serialVersionUID = 3043300357358867268L;

  protected IRenderer getRendererAt( int row, int column, Object value )
  {
    return new StringRenderer();
  }

  public boolean hasHeader()
  {
    return !columnIdentifiers.isEmpty();
  }
}
