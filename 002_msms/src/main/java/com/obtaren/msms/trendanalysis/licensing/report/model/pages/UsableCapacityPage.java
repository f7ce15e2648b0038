/*
 * Builds the report page of usable-capacity changes: createPage draws the title, then shows either
 * a no-changes message or one table per change record, each starting below the previous table's
 * final y. The pageContent field ties the steps together. The inner space manager swaps in a fresh
 * page when a table runs out of room, later tables start on whatever page it holds, and createPage
 * closes that last page while newPage closes the earlier ones.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.LicenseMessagesResource;
import com.obtaren.msms.trendanalysis.licensing.report.model.LicenseAPI;
import com.obtaren.msms.trendanalysis.licensing.report.model.ReportCapacityChangesData;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableModel;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableView;

import java.io.IOException;
import java.util.Vector;

public class UsableCapacityPage extends LicensePage
{

  /**
   * Page-break policy given to each table view; it keeps pageContent pointing at the page the view
   * is drawing on.
   */
  private final class LicenseTableSpaceManager implements Spaceable
  {
    public XIVPDPageContentStream newPage( XIVPDPageContentStream content ) throws IOException
    {
      // The full page's stream is closed before the next page is added; the returned stream
      // replaces both the view's stream and pageContent.
      content.close();
      content = addPageToDocument( -1, null );
      pageContent = content;
      String titleForNextPages = MAX_USABLE_CAPACITY_CHANGES_SUMMARY + CONTINUE_SUFFIX;
      float y = renderMultipleText( pageContent, pageContent.getUpperRightY() - 56.692913F, REGULAR_FONT,
          24.0F, TITLE_COLOR, false, titleForNextPages );
      // Rows on the continuation page start 28.35 below the continued title; the view reads this
      // back through getStartPositionY.
      pageContent.setStartPositionY( y - 28.346457F );
      return pageContent;
    }

    public boolean hasSpace( XIVPDPageContentStream content, float currentY, float tobeAdded )
    {
      // Room remains only if y is above the request plus a 28.35 bottom margin; for a 56.69
      // request, y must exceed 85.04.
      return currentY > tobeAdded + 28.346457F;
    }
  }

  private static final String CONTINUE_SUFFIX = LicenseMessagesResource.getString( "UsableCapacityPage.CONTINUE_SUFFIX" );
  private static final String NO_CAPACITY_CHANGES_TEXT = LicenseMessagesResource
      .getString( "UsableCapacityPage.NO_CAPACITY_CHANGES_TEXT" );
  private static final String COLUMN_DESCRIPTION = LicenseMessagesResource
      .getString( "UsableCapacityPage.COLUMN_DESCRIPTION" );
  private static final String COLUMN_CHANGE = LicenseMessagesResource.getString( "UsableCapacityPage.COLUMN_CHANGE" );
  private static final String COLUMN_SYSTEM = LicenseMessagesResource.getString( "UsableCapacityPage.COLUMN_SYSTEM" );
  private static final String COLUMN_DATE = LicenseMessagesResource.getString( "UsableCapacityPage.COLUMN_PERIOD" );

  private static final String MAX_USABLE_CAPACITY_CHANGES_SUMMARY = LicenseMessagesResource
      .getString( "UsableCapacityPage.MAX_USABLE_CAPACITY_CHANGES_SUMMARY" );

  /**
   * Replaced by newPage while tables render, so after drawMultiPageTable it holds the last page
   * drawn.
   */
  XIVPDPageContentStream pageContent = null;

  public UsableCapacityPage( XIVPDDocument xivDocument, LicenseAPI licenseAPI )
  {
    super( xivDocument, licenseAPI );
  }

  @Override
  public void createPage() throws IOException
  {
    pageContent = addPageToDocument( -1, null );
    float pageHeight = pageContent.getUpperRightY();
    float currentY = renderMultipleText( pageContent, pageHeight - 56.692913F, REGULAR_FONT, 24.0F,
        TITLE_COLOR, false, MAX_USABLE_CAPACITY_CHANGES_SUMMARY );

    ReportCapacityChangesData[] data = licenseAPI.getAllChanges();
    if ( data.length == 0 )
    {
      renderMultipleText( pageContent, currentY - 28.346457F, REGULAR_FONT, 11.0F, TITLE_COLOR, true,
          NO_CAPACITY_CHANGES_TEXT );
    }
    else
    {
      drawMultiPageTable( data, pageContent, currentY - 28.346457F );
    }

    pageContent.close();
  }

  private void drawMultiPageTable( ReportCapacityChangesData[] data, XIVPDPageContentStream content, float currentY )
      throws IOException
  {
    Vector< String > columnNames;
    // render data
    columnNames = new Vector< String >();
    columnNames.add( COLUMN_DATE );
    columnNames.add( COLUMN_SYSTEM );
    columnNames.add( COLUMN_CHANGE );
    columnNames.add( COLUMN_DESCRIPTION );
    // A zero marks the description column as flexible: the view gives it what is left of
    // tableWidth, e.g. 500 - (100 + 140 + 100) = 160. The first view fills the array in place, and
    // later tables reuse it.
    float[] colWidths = new float[] { 100.0F, 140.0F, 100.0F, 0.0F };
    float tableWidth = content.getUpperRightX() - 56.692913F - 56.692913F;
    pageContent = content;

    Spaceable spaceManager = new LicenseTableSpaceManager();

    for ( int i = 0; i < data.length; i++ )
    {
      PDFTableModel model = new PDFCapacityTableModel( data[ i ] );
      model.setColumnIdentifiers( columnNames );

      // Each table starts on pageContent, which newPage may have changed, at the y left by the
      // previous table.
      PDFTableView view = new PDFCapacityTableView( model, pageContent, 56.692913F, currentY, tableWidth, colWidths );
      view.setSpaceManager( spaceManager );
      view.setFrameColor( TABLE_FRAME_COLOR );
      view.setDrawHGrids( false );
      view.render();
      currentY = view.getCurrentY();
    }

  }
}
