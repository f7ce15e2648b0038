/*
 * Draws a PDFTableModel as a framed grid on a page stream, one row at a time, under a header row
 * of column names. render walks the rows and asks the Spaceable whether two row heights still fit.
 * When they don't, it draws a bottom line, takes a new stream from the space manager and redraws
 * the header there. Column positions come from colWidths, with zero entries filled at
 * construction, or from an even split when colWidths is null. OneRowRenderer keeps the row counter
 * across pages and draws each row's grid and cell text.
 */
package com.obtaren.msms.trendanalysis.licensing.report.pdf;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.DefaultSpaceManager;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.IAbbreviator;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensePage;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.Spaceable;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.IRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.StringRenderer;

import java.awt.Color;
import java.io.IOException;

public class PDFTableView
{
  /**
   * One instance per view, so currentRow keeps counting across page breaks and rows continue in
   * order on the new page.
   */
  protected class OneRowRenderer
  {
    int currentRow = 0;
    private float textx;
    private float texty;
    private float nextx;

    {
      nextx = startX;
    }

    public OneRowRenderer()
    {
    }

    public float renderOneRow( float nexty ) throws IOException
    {

      // With inner grids off, no line separates data rows; the header's bottom line and the
      // closing bottom line still frame the table.
      if ( !noInnerHGrid )
      {
        renderLine( content, startX, nexty, startX + tableWidth, nexty );
      }

      /* draw the columns */
      nextx = startX;
      // Draws cols + 1 vertical lines: one at the left edge and one after each column.
      for ( int i = 0; i <= cols; i++ )
      {
        renderLine( content, nextx, nexty, nextx, nexty - rowHeight );
        if ( i < cols )
        {
          nextx += colWidths != null ? colWidths[ i ] : colWidth;
        }
      }

      /* draw the content */
      texty = nexty - rowHeight / 2;
      // Text sits at the row's vertical middle (14.17 below its top at the default height) and
      // cellMargin in from each column's left edge.
      textx = startX + cellMargin;
      for ( int j = 0; j < model.getColumnCount(); j++ )
      {
        Object text = model.getValueAt( currentRow, j );
        // The base getRendererAt returns null, so a subclass must override it before render can
        // draw cell text.
        IRenderer renderer = getRendererAt( currentRow, j, text );

        renderer.render( content, text, textx, texty );
        textx += colWidths != null ? colWidths[ j ] : colWidth;

      }
      nexty -= rowHeight;
      currentRow++;
      return nexty;
    }

    // draw the bottom line of the table
    public void renderBottomLine( float y ) throws IOException
    {
      renderLine( content, startX, y, startX + tableWidth, y );
    }

  }

  private PDFTableModel model;
  private XIVPDPageContentStream content;
  private float startX;
  private float startY;
  private float tableWidth;
  private float[] colWidths;
  private float cellMargin = 14.173228F;
  private float rowHeight = 28.346457F;
  private float colWidth;
  protected int rows;
  private int cols;
  private Color frameColor = DEFAULT_FRAME_COLOR;
  private boolean showHeader;

  private float currentY;
  /**
   * Set only through setDrawHGrids; true suppresses the line above each data row.
   */
  private boolean noInnerHGrid = false;

  protected IAbbreviator abbreviator;

  private OneRowRenderer oneRowRenderer;
  protected Spaceable spaceManager;

  private static final Color DEFAULT_FRAME_COLOR = Color.BLACK;
  private static final float DEFAULT_ROW_HEIGHT = 28.346457F;

  public void setSpaceManager( Spaceable spaceManager )
  {
    this.spaceManager = spaceManager;
  }

  /**
   * Reads the column count once here, so the model's columns must be set before construction. A
   * DefaultSpaceManager is used until setSpaceManager replaces it.
   */
  public PDFTableView( PDFTableModel model, XIVPDPageContentStream content, float startX, float startY, float tableWidth,
      float[] colWidths )
  {
    this.model = model;
    this.content = content;
    this.startX = startX;
    this.startY = startY;
    this.tableWidth = tableWidth;
    this.colWidths = colWidths;

    rows = model.getRowCount();
    cols = model.getColumnCount();

    currentY = startY;
    colWidth = 0;
    if ( colWidths == null )
    {
      colWidth = tableWidth / cols;
    }
    else
    {

      // calculateColumns fills the array in place, and the field refers to the same array, so the
      // field also gets the filled widths.
      colWidths = calculateColumns( colWidths );
    }
    spaceManager = new DefaultSpaceManager();
    oneRowRenderer = new OneRowRenderer();
  }

  /**
   * Counts the positive widths and their sum, then splits the rest of tableWidth evenly among
   * entries that are exactly zero; e.g. {100, 140, 100, 0} at width 500 sets the last entry to
   * 160. If every column already has a positive width, the array is used unchanged.
   */
  private float[] calculateColumns( float[] colWidths )
  {
    int cols = model.getColumnCount();

    if ( colWidths == null )
    {
      colWidth = tableWidth / cols;
    }
    else
    {
      float sum = 0;
      float w;
      int k = 0;
      float colWidthDefault = 0;
      for ( int i = 0; i < colWidths.length; i++ )
      {
        w = colWidths[ i ];
        if ( w > 0 )
        {
          k++;
          sum += w;
        }
      }
      if ( k < cols )
      {
        colWidthDefault = ( tableWidth - sum ) / ( cols - k );
        for ( int i = 0; i < colWidths.length; i++ )
        {
          if ( colWidths[ i ] == 0 )
          {
            colWidths[ i ] = colWidthDefault;
          }
        }
      }
    }
    return colWidths;
  }

  public float getColWidth( int index )
  {
    return colWidths[ index ];
  }

  public float getCurrentY()
  {
    return currentY;
  }

  protected IRenderer getHeaderRendererAt( int i, String text )
  {
    return new StringRenderer( LicensePage.REGULAR_FONT, 11.0F, DEFAULT_FRAME_COLOR );
  }

  public PDFTableModel getModel()
  {
    return model;
  }

  protected IRenderer getRendererAt( int row, int column, Object value )
  {
    return null;
  }

  public float getRowHeight()
  {
    return rowHeight;
  }

  public float getStartY()
  {
    return startY;
  }

  /**
   * Adds a header row only when showHeader is set; render draws headers without consulting
   * showHeader.
   */
  public float getTotalHeight()
  {
    int rows = getModel().getRowCount();
    float tableHeight = rows * getRowHeight();
    if ( hasHeader() )
    {
      tableHeight += getRowHeight();
    }
    return tableHeight;
  }

  protected boolean hasHeader()
  {
    return showHeader;
  }

  public void render() throws IOException
  {

    int rowCount = model.getRowCount();

    float y = startY;

    for ( int i = 0; i < rowCount; i++ )
    {

      // Asks for two row heights, enough for a header plus one data row on the current page.
      boolean hasSpaceToRenderNextRow = spaceManager.hasSpace( content, y, rowHeight * 2 );
      if ( hasSpaceToRenderNextRow )
      {
        // Whenever space remains and the stream is not merged with another page, a header is drawn
        // at y and y becomes the stream's start position.
        if ( !content.isMergedWithAnotherPage() )
        {
          y = renderHeader( y );
          content.setStartPositionY( y );
        }
      }
      else
      {
        if ( spaceManager != null )
        {
          // Closes the table on the full page before switching; the new stream replaces content,
          // so later lines and text go to the new page.
          oneRowRenderer.renderBottomLine( y );
          content = spaceManager.newPage( content );
          y = content.getStartPositionY();
          y = renderHeader( y );
        }
      }

      y = oneRowRenderer.renderOneRow( y );

    }

    oneRowRenderer.renderBottomLine( y );
    // Callers read this to place what follows; it equals the y of the closing bottom line.
    currentY = y;

  }

  /**
   * Draws on the content field, not the stream argument, so lines follow whatever page render last
   * switched to.
   */
  protected void renderLine( XIVPDPageContentStream stream, float x1, float y1, float x2, float y2 )
      throws IOException
  {
    content.setStrokingColor( frameColor );
    content.setLineWidth( 1.0F );
    content.drawLine( x1, y1, x2, y2 );
  }

  public void setAbbreviator( IAbbreviator abbreviator )
  {
    this.abbreviator = abbreviator;
  }

  public void setDrawHGrids( boolean drawHGrids )
  {
    // Inverted: passing false hides the lines between data rows.
    noInnerHGrid = !drawHGrids;
  }

  public void setFrameColor( Color frameColor )
  {
    this.frameColor = frameColor;
  }

  public void setRowHeight( float rowHeight )
  {
    this.rowHeight = rowHeight;
  }

  public void setShowHeader( boolean showHeader )
  {
    this.showHeader = showHeader;
  }

  public void setStartY( float startY )
  {
    this.startY = startY;
  }

  /**
   * Draws the header row at y: top line, column dividers, each column name through
   * getHeaderRendererAt, then a bottom line. It returns y one row height lower.
   */
  private float renderHeader( float y ) throws IOException
  {
    float nexty = y;
    float nextx;
    // draw the rows
    nexty = y;
    renderLine( content, startX, nexty, startX + tableWidth, nexty );

    // draw the columns
    nextx = startX;
    for ( int i = 0; i <= cols; i++ )
    {
      renderLine( content, nextx, nexty, nextx, nexty - rowHeight );
      if ( i < cols )
      {
        nextx += colWidths != null ? colWidths[ i ] : colWidth;
      }
    }

    /* draw the content */
    float texty = nexty - rowHeight / 2;
    float textx = startX + cellMargin;
    for ( int i = 0; i < cols; i++ )
    {
      String text = model.getColumnName( i );
      IRenderer renderer = getHeaderRendererAt( i, text );
      renderer.render( content, text, textx, texty );
      textx += colWidths != null ? colWidths[ i ] : colWidth;
    }
    nexty -= rowHeight;

    // finally render the bottom line for header
    renderLine( content, startX, nexty, startX + tableWidth, nexty );
    return nexty;
  }

}
