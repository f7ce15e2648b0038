/*
 * Draws the table-of-contents pages of the PDF report and wires navigation to them. createPage
 * adds the first page, then drawTableOfContents walks the document's TOC data and draws one row
 * per entry through handleEntry. Each row gets a title, a dot leader, a right-aligned page number
 * and a borderless link annotation. When space runs out, the current stream is closed, a page is
 * added, and drawing recurses on the remaining entries, with PreviousPageState carrying the
 * counters over. Every row is recorded in pagesOnTOC as a PageInTOC tree, and createBookmarks runs
 * only after all drawing to build the outline and give each stored link its GoTo action.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;

import java.awt.Color;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class TableOfContentsPagePDF extends PagePDF {

	private static final PDType1Font TITLE_FONT = BOLD_FONT;
	private static final Color TEXT_COLOR = Color.DARK_GRAY;
	private static final boolean useChapterIndices = false;
	private static final String DOT = ".";

	private static final int TITLE_FONT_SIZE = 22;
	private static final int SUB_TITLE_FONT_SIZE = 16;
	private static final int CHAPTERS_FONT_SIZE = 12;
	private static final int SUB_CHAPTERS_FONT_SIZE = 12;
	private static final int USER_GUIDE_FONT_SIZE = 9;
	private static final int GAP_FROM_TOP_PAGE = 50;
	private static final int GAP_FROM_MARGIN = 50;
	private static final int GAP_BETWEEN_ROWS = 20;
	private static final int REGULAR_ENTRY_TAB_SPACE = 30;

	/**
	 * Top-level rows (chapters and chapterless entries) in draw order, filled by
	 * drawTableOfContents across all continuation pages and read by createBookmarks. The list
	 * order becomes the outline order.
	 */
	private List<PageInTOC> pagesOnTOC = new LinkedList<>();


	public TableOfContentsPagePDF(XIVPDDocument xivDocument) {
		super(xivDocument);
	}


	/**
	 * Exceptions from drawing or bookmarking are logged here rather than propagated, and the
	 * finally block closes the first page's stream.
	 */
	public void createPage() throws IOException {
		List<XIVPDDocument.TOCData> tocDataList = xivDocument.getAllTocData();
		XIVPDPageContentStream content = null;
		try {
			int nextPageIndex = 0;
			content = addPageToDocument(nextPageIndex, null);
			nextPageIndex++;
			// Passing 1 marks this as the first table-of-contents page, which is the only call
			// where drawTableOfContents draws the title block.
			drawTableOfContents(content, nextPageIndex, tocDataList, null);
			// This must follow drawing, because pagesOnTOC and the link annotations only exist
			// once every row has been drawn. The source page is the first TOC page, since
			// continuation pages use their own streams.
			createBookmarks(content.getSourcePage());
		}
		catch (IOException e) {
			log.error("Exception during creating PDF page", e);
		}
		finally {
			try {
				if (content != null) {
					content.close();
				}
			}
			catch (IOException e) {
				log.error("Exception during closing PDF page", e);
			}
		}
	}

	private void createBookmarks(PDPage tocPage) throws IOException {
		// With no rows drawn, no outline is set on the catalog at all.
		if (pagesOnTOC.isEmpty()) return;

		//create bookmark for contents page
		PDDocumentOutline outline = new PDDocumentOutline();
		// Setting a new outline replaces any outline the catalog already had.
		xivDocument.getDocumentCatalog().setDocumentOutline(outline);
		// The first bookmark targets the first TOC page and reuses the subtitle text drawn on it.
		PDPageDestination dest = new PDPageFitDestination();
		dest.setPage(tocPage);
		PDOutlineItem bookmark = new PDOutlineItem();
		bookmark.setDestination(dest);
		bookmark.setTitle(getPropertyValue("CONTENTS_SUB_TITLE"));
		outline.appendChild(bookmark);

		//create bookmarks for all pages
		for (PageInTOC pageInToc : pagesOnTOC) {
			dest = new PDPageFitDestination();
			dest.setPage(pageInToc.getPage());
			bookmark = new PDOutlineItem();
			bookmark.setDestination(dest);
			bookmark.setTitle(pageInToc.getTitle());
			outline.appendChild(bookmark);
			// The same destination serves both the outline item and the row's click action, so
			// clicking a row and clicking its bookmark land on the same page.
			PDActionGoTo action = new PDActionGoTo();
			action.setDestination(dest);
			pageInToc.getAnotationLink().setAction( action );

			//add child bookmarks
			List<PageInTOC> children = pageInToc.getChildren();
			// Only chapter rows have children, so the outline is at most two levels deep.
			if (!children.isEmpty()) {
				for (PageInTOC childPageInToc : children) {
					PDPageDestination destChild = new PDPageFitDestination();
					destChild.setPage(childPageInToc.getPage());
					PDOutlineItem childItem = new PDOutlineItem();
					childItem.setDestination(destChild);
					childItem.setTitle(childPageInToc.getTitle());
					bookmark.appendChild(childItem);
					PDActionGoTo actionChild = new PDActionGoTo();
					actionChild.setDestination(destChild);
					childPageInToc.getAnotationLink().setAction( actionChild );
				}
			}
			// Expanding each chapter node, and the outline itself below, shows sub-entries without
			// clicking.
			bookmark.openNode();
		}
		outline.openNode();
	}


	private void drawTableOfContents(XIVPDPageContentStream content,
			int nextPageIndex, List<XIVPDDocument.TOCData> tocDataList,
			PreviousPageState previousState)
			throws IOException {
		//write page title if it is the first page
		float pageWidth = content.getUpperRightX();
		float pageHeight = content.getUpperRightY();
		content.setNonStrokingColor(TEXT_COLOR);
		float yPosition = pageHeight - GAP_FROM_TOP_PAGE;
		int leftOverIndex = 0;
		// The title is centred by subtracting half the string width from the page centre. For
		// example, a page width of 612 and a title width of 200 give x = 206.
		if (nextPageIndex == 1) {
			yPosition -= 30;
			content.beginText();
			content.setFont(TITLE_FONT, TITLE_FONT_SIZE);
			String title = getPropertyValue("CONTENTS_TITLE");
			float stringWidth = getStringWidth(TITLE_FONT_SIZE, TITLE_FONT, title);
			content.moveTextPositionByAmount((pageWidth / 2) - (stringWidth / 2), yPosition);
			content.drawString(title);
			content.endText();
			yPosition -= 30;
			content.beginText();
			content.setFont(TITLE_FONT, SUB_TITLE_FONT_SIZE);
			String subTitle = getPropertyValue("CONTENTS_SUB_TITLE");
			stringWidth = getStringWidth(SUB_TITLE_FONT_SIZE, TITLE_FONT, subTitle);
			content.moveTextPositionByAmount((pageWidth / 2) - (stringWidth / 2), yPosition);
			content.drawString(subTitle);
			content.endText();

			// The user guide lines sit at fixed heights of 65 and 50 from the bottom of the page,
			// independent of how many rows follow.
			String userGuideLink = xivDocument.getUserGuideLink();
			if (userGuideLink != null) {
				content.beginText();
				content.setFont(FONT, CHAPTERS_FONT_SIZE);
				String userGuidePattern = getPropertyValue("USER_GUIDE_LINK");
				stringWidth = getStringWidth(CHAPTERS_FONT_SIZE, FONT, userGuidePattern);
				content.moveTextPositionByAmount((pageWidth / 2) - (stringWidth / 2), 65);
				content.drawString(userGuidePattern);
				content.endText();

				content.beginText();
				content.setFont(FONT, USER_GUIDE_FONT_SIZE);
				stringWidth = getStringWidth(USER_GUIDE_FONT_SIZE, FONT, userGuideLink);
				content.moveTextPositionByAmount((pageWidth / 2) - (stringWidth / 2), 50);
				content.drawString(userGuideLink);
				content.endText();
			}

		}

		// The first row lands at pageHeight - 160 on the first page and at pageHeight - 100 on
		// continuation pages. For a height of 792, that is 632 and 692.
		yPosition -= 50;
		// Without a previous state, the counters start fresh, so the first chapter becomes index
		// 1. With one, numbering and the current parent continue, so sub-entries on a new page
		// still attach to a chapter begun on an earlier page.
		int chapterIndex = (previousState == null) ? 0 : previousState.getChapterIndex();
		int subChapterIndex = (previousState == null) ? 1 : previousState.getSubChapterIndex();
		String currentChapter = (previousState == null) ? null : previousState.getCurrentChapter();
		PageInTOC currentParent = (previousState == null) ? null : previousState.getCurrentParent();
		for (XIVPDDocument.TOCData tocData : tocDataList) {
			String pageTitle = tocData.getPageTitle();
			// Untitled entries draw nothing but still advance leftOverIndex, so the subList offset
			// used for continuation stays aligned with tocDataList.
			if (pageTitle == null) {	//if page has no title, skip it
				leftOverIndex++;
				continue;
			}
			String chapter = tocData.getChapter();
			int pageNumber = tocData.getPageNumber();
			PDPage page = tocData.getPage();
			if (chapter != null) {
				// A chapter starts whenever the name differs from the last chapter seen. A
				// chapterless entry clears currentChapter, so a repeated chapter name after one
				// starts a new chapter row.
				if (! chapter.equals(currentChapter)) {		//starting a new chapter
					chapterIndex++;
					subChapterIndex = 1;
					currentChapter = chapter;

					// The chapter row shows the chapter name with its first entry's page number,
					// and that entry's own title then follows as the first indented child row,
					// pointing to the same page.
					AnnotationLinkWithText annotationLinkWithText = handleEntry(content, currentChapter, pageNumber, yPosition, true, chapterIndex, subChapterIndex);
					yPosition -= GAP_BETWEEN_ROWS;
					currentParent = new PageInTOC(annotationLinkWithText, page);
					pagesOnTOC .add( currentParent );
					subChapterIndex = handleSubChapterEntry(content, chapterIndex,
							subChapterIndex, currentParent, pageTitle,
							pageNumber, page, yPosition);
					yPosition -= GAP_BETWEEN_ROWS;
					// A secondary title adds one more child row pointing to the same page.
					if (tocData.getSecondaryTitleInToc() != null) {
						subChapterIndex = handleSubChapterEntry(content,
								chapterIndex, subChapterIndex, currentParent,
								tocData.getSecondaryTitleInToc(), pageNumber, page,
								yPosition);
						yPosition -= GAP_BETWEEN_ROWS;
					}
				}
				else {		//same chapter as before
					// currentParent is non-null here, because matching currentChapter means an
					// earlier iteration or the previous page's state set it.
					subChapterIndex = handleSubChapterEntry(content, chapterIndex,
							subChapterIndex, currentParent, pageTitle,
							pageNumber, page, yPosition);
					yPosition -= GAP_BETWEEN_ROWS;
					if (tocData.getSecondaryTitleInToc() != null) {
						subChapterIndex = handleSubChapterEntry(content,
								chapterIndex, subChapterIndex, currentParent,
								tocData.getSecondaryTitleInToc(), pageNumber, page,
								yPosition);
						yPosition -= GAP_BETWEEN_ROWS;
					}
				}
			}
			else {	//no chapter
				// A chapterless entry becomes a bold top-level row under its own title and has no
				// children. Clearing the parent stops later entries from attaching to the previous
				// chapter.
				chapterIndex++;
				currentChapter = null;
				currentParent = null;

				AnnotationLinkWithText annotationLinkWithText = handleEntry(content, pageTitle, pageNumber, yPosition, true, chapterIndex, subChapterIndex);
				yPosition -= GAP_BETWEEN_ROWS;
				pagesOnTOC .add(new PageInTOC(annotationLinkWithText, page));
			}
			leftOverIndex++;
			// Continuation triggers when yPosition drops below 115 (that is, yPosition - 40 < 75),
			// but only if entries remain, so the last entry never produces an empty page. For
			// example, y = 110 gives 70 < 75, so a new page follows.
			if (yPosition - 2 * GAP_BETWEEN_ROWS < GAP_FROM_MARGIN + 25 && leftOverIndex < tocDataList.size()) {
				//continue the remaining entries on a new page
				content.close();
				content = addPageToDocument(nextPageIndex, null);
				nextPageIndex++;
				// The subList holds only the unprocessed entries. The recursive call restarts
				// leftOverIndex at 0 relative to that view and draws without the title block,
				// because nextPageIndex is now above 1.
				drawTableOfContents(content, nextPageIndex, tocDataList.subList(leftOverIndex, tocDataList.size()),
						new PreviousPageState(chapterIndex, subChapterIndex, currentChapter, currentParent));
				content.close();
				// Returning stops this frame's loop, so the entries handed to the recursive call
				// are not drawn twice.
				return;
			}
		}
	}


	/**
	 * Draws an indented, non-bold row, attaches it as a child of currentParent, and returns the
	 * sub-chapter counter advanced by one for the caller to keep.
	 */
	protected int handleSubChapterEntry(XIVPDPageContentStream content,
			int chapterIndex, int subChapterIndex, PageInTOC currentParent,
			String pageTitle, int pageNumber, PDPage page,
			float yPosition) throws IOException {
		AnnotationLinkWithText annotationLinkWithText = handleEntry(content, pageTitle, pageNumber, yPosition, false, chapterIndex, subChapterIndex);
		subChapterIndex++;
		currentParent.addChild(new PageInTOC(annotationLinkWithText, page));
		return subChapterIndex;
	}


	private AnnotationLinkWithText handleEntry(XIVPDPageContentStream content, String text, int pageNumber, float yPosition, boolean isChapter, int chapterIndex, int subChapterIndex)
			throws IOException {
		// Each part of the row is its own text block, and a new text block resets the text matrix.
		// This makes each moveTextPositionByAmount an absolute position on the page.
		content.beginText();
		int xPosition = GAP_FROM_MARGIN;
		// Chapters are bold at x = 50, while sub-entries use the regular font at x = 80. Both use
		// size 12.
		PDType1Font font = BOLD_FONT;
		int fontSize = CHAPTERS_FONT_SIZE;
		String nameWithIndex;
		if (isChapter) {	//draw chapter title
			nameWithIndex = text;
		}
		else {	//draw sub-chapter title
			font = FONT;
			fontSize = SUB_CHAPTERS_FONT_SIZE;
			xPosition += REGULAR_ENTRY_TAB_SPACE;
			nameWithIndex = text;
		}
		content.setFont(font, fontSize);
		content.moveTextPositionByAmount(xPosition, yPosition);
		content.drawString(nameWithIndex);
		content.endText();

		//draw dots
		content.beginText();
		float stringWidth = getStringWidth(fontSize, font, nameWithIndex);
		xPosition += stringWidth;
		float pageNumberWidth = getStringWidth(fontSize, font, Integer.toString(pageNumber));
		// The dots fill the gap between the end of the title and the start of the page number. For
		// example, with a right edge of 612, a number width of 14 and a title ending at 250, the
		// width to fill is 612 - 50 - 14 - 250 = 298.
		float widthToFillWithDots = (content.getUpperRightX() - GAP_FROM_MARGIN - pageNumberWidth) - xPosition;
		String dotsString = DOT;
		// Dots are added while one more would still fit. Because the string starts as a single
		// dot, at least one dot is drawn even when the title reaches the number.
		while (getStringWidth(fontSize, font, (dotsString + DOT)) < widthToFillWithDots) {
			dotsString += DOT;
		}
		content.moveTextPositionByAmount(xPosition, yPosition);
		content.drawString(dotsString);
		content.endText();

		//draw page number
		content.beginText();
		// The page number is right-aligned so that it ends at the right margin.
		content.moveTextPositionByAmount(content.getUpperRightX() - GAP_FROM_MARGIN - pageNumberWidth, yPosition);
		content.drawString(Integer.toString(pageNumber));
		content.endText();

		//add hyperlink annotation for the line
		PDAnnotationLink txtLink = new PDAnnotationLink();
		// The clickable area spans the full row between the margins, from 5 units below the
		// baseline to the text height above it.
		PDRectangle position = new PDRectangle();
		position.setLowerLeftX(GAP_FROM_MARGIN);
		position.setLowerLeftY(yPosition - 5);
		position.setUpperRightX(content.getUpperRightX() - GAP_FROM_MARGIN);
		position.setUpperRightY(yPosition + getStringHeight(fontSize, font));
		txtLink.setRectangle(position);
		PDBorderStyleDictionary border = new PDBorderStyleDictionary();
		// A zero-width border keeps the link invisible. Its action is left unset until
		// createBookmarks assigns one.
		border.setWidth(0);
		txtLink.setBorderStyle(border);
		content.getSourcePage().getAnnotations().add(txtLink);
		// The trimmed text becomes the outline item's title.
		return new AnnotationLinkWithText(nameWithIndex.trim(), txtLink);
	}


	/**
	 * Carries the chapter counters, the current chapter name and the parent row from a full page
	 * to its continuation page.
	 */
	private static class PreviousPageState {
		private int chapterIndex = 0;
		private int subChapterIndex = 1;
		private String currentChapter = null;
		private PageInTOC currentParent = null;

		public PreviousPageState(int chapterIndex, int subChapterIndex, String currentChapter, PageInTOC currentParent) {
			this.chapterIndex = chapterIndex;
			this.subChapterIndex = subChapterIndex;
			this.currentChapter = currentChapter;
			this.currentParent = currentParent;
		}

		public int getChapterIndex() {
			return chapterIndex;
		}

		public int getSubChapterIndex() {
			return subChapterIndex;
		}

		public String getCurrentChapter() {
			return currentChapter;
		}

		public PageInTOC getCurrentParent() {
			return currentParent;
		}
	}

	/**
	 * Pairs a row's text with its link annotation, so that createBookmarks can title the outline
	 * item and set the link's action together.
	 */
	private static class AnnotationLinkWithText {
		private String text;
		private PDAnnotationLink annotationLink;

		public AnnotationLinkWithText(String text,
				PDAnnotationLink annotationLink) {
			this.text = text;
			this.annotationLink = annotationLink;
		}

		public PDAnnotationLink getAnnotationLink() {
			return annotationLink;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * One drawn row, the page it targets and any child rows beneath it. Children are added only
	 * through handleSubChapterEntry.
	 */
	private static class PageInTOC {

		private PDPage page;
		private List<PageInTOC> children;
		private AnnotationLinkWithText anotationLinkWithText;

		public PageInTOC(AnnotationLinkWithText anotationLinkWithText,
				PDPage page) {
			this.anotationLinkWithText = anotationLinkWithText;
			this.page = page;
			children = new LinkedList<PageInTOC>();
		}

		public String getTitle() {
			return anotationLinkWithText.getText();
		}

		public PDPage getPage() {
			return page;
		}

		public void addChild(PageInTOC child) {
			children.add(child);
		}

		public List<PageInTOC> getChildren() {
			return children;
		}

		public PDAnnotationLink getAnotationLink() {
			return anotationLinkWithText.getAnnotationLink();
		}
	}
}
