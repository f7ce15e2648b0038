package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class PDFDrawUtils {

	private static final float CIRCLE_SLICE_LINE_WIDTH = 0.8f;
	private static final float LAST_SECTION_RADIUS_DELTA = 5f;
	private static final PDType1Font CIRCLE_LABEL_FONT = PDType1Font.HELVETICA_BOLD;
	private static final float CIRCLE_LABEL_FONT_SIZE = 6f;
	private static final float CIRCLE_LABEL_LINES_GAP = 2f;
	private static final float LABEL_CENTER_RADIUS = 10f;
	private static final int CIRCLE_LABEL_PADDINGS = 3;
	private static final int CIRCLE_LABEL_STRING_HEIGHT = 4;

	/**
	 * Draw a circle that is collored acording to percentsForEachColor[]. 1st
	 * value is dedicated to the lowest color. Percent values can be less than
	 * 100, in such a case a <b>non stroking</b> color will be selected at the
	 * end. Percent values>100 will be adjusted to 100.
	 * 
	 * @param contentStream
	 * @param centerX
	 *            - center X.
	 * @param centerY
	 *            - center Y.
	 * @param startingAngle
	 *            - angle (in rads) where to begin drwing.
	 * @param maxEndingAngle
	 *            - optional - ANGLE (in rads) that the circle should end to (in
	 *            case it's not full percents).
	 * @param radius
	 *            - circle radius.
	 * @param fillTo100Percents
	 *            - 100% fill required.
	 * @param percentsForEachColor
	 *            - percent of each color section.
	 * @param colors
	 *            - colors array, must match number of values in percentsForEachColor[].
	 * @throws IOException
	 */
	public static void drawColorCircleWithSubSections(PDPageContentStream contentStream, float centerX, float centerY, double startingAngle,
			Double maxEndingAngle,
			float radius, boolean fillTo100Percents,
			boolean sliceLastSection, boolean drawLabels,
			float[] percentsForEachColor, Color[] colors,
			List<CircleSectionLabel> labels,
			float[] lastSectionPercentsForEachColor,
			Color[] lastSectionColors,
			List<CircleSectionLabel> subSectionLabels)
					throws IOException {
	
		int pointsOnCircle = 300;
	
		/*
		 * Don't allow values to exceed 100%.
		 */
		float percentLeft = 100f;
		// Clamps in place, so the caller's array is changed. Example: {60, 50, 10} becomes {60,
		// 40, 0}; once 100 is used up, every later value becomes 0.
		for (int i = 0; i < percentsForEachColor.length; i++) {
			float currentPercent = percentsForEachColor[i];
			if (currentPercent > percentLeft) {
				percentsForEachColor[i] = percentLeft;
				percentLeft = 0;
			} else {
				percentLeft -= currentPercent;
			}
		}
	
		// 300 points per full turn, so each step is 1.2 degrees.
		double angleInterval = (2 * Math.PI) / pointsOnCircle;
		
		/*
		 * Used to push the labels outside of the circle:
		 */
		Ellipse2D.Float circleShape = new Ellipse2D.Float(centerX - radius, centerY - radius, radius * 2, radius * 2);
	
		/*
		 * 1st - calculate array of X/Y for BOTH slice sides (start & end) and centers.
		 */
		double alpha = startingAngle;
		for (int i = 0; i < percentsForEachColor.length; i++) {
			float currentPercent = percentsForEachColor[i];
			if (currentPercent == 0) {
				continue;
			}
			
			double startAngle = alpha;
			
			float circlePointsForPolygon = Math.max(1, (pointsOnCircle * currentPercent / 100f));
			// Only the last section is stretched so the circle closes at maxEndingAngle, or one
			// full turn below startingAngle when that is null.
			if (fillTo100Percents && i == (percentsForEachColor.length - 1)) {
				double endingAngle = (maxEndingAngle == null ? startingAngle - 2 * Math.PI : maxEndingAngle);
				int intervalsNeeded = (int) Math.abs((endingAngle - startAngle) / angleInterval);
				circlePointsForPolygon = Math.max(circlePointsForPolygon, intervalsNeeded);
			}
			
			// One slot for the center plus one extra arc point, because N intervals need N + 1
			// points. Example: 25% gives 75 + 2 = 77 points, and 12.5% gives 37.5 + 2, rounded to
			// 40.
			int polygonPointsNum = Math.round(circlePointsForPolygon + 2);
			float[] polygonX = new float[polygonPointsNum];
			float[] polygonY = new float[polygonPointsNum];
			polygonX[0] = centerX;
			polygonY[0] = centerY;
			// Slice edges and label positions use the full radius even when the last section is
			// shrunk below.
			float originalRadius = radius;
			if (lastSectionPercentsForEachColor != null && i == (percentsForEachColor.length - 1)) {
				// Drawn before this section's own polygon. The sub-sections fill the full radius,
				// then this section is painted 5 units smaller on top, so only an outer ring of
				// sub-section colors stays visible. The call passes no nested last section and no
				// label drawing. It still gives the sub-section labels their center points, which
				// makes them valid for drawing below. Its ending angle, -3π/2, is one full turn
				// below π/2.
				drawColorCircleWithSubSections(contentStream, centerX, centerY, startAngle, -3 *  Math.PI / 2, radius, true, false, false, lastSectionPercentsForEachColor, lastSectionColors, subSectionLabels, null, null, null);
				radius -= LAST_SECTION_RADIUS_DELTA;
			}
			
			// Labels are matched by index, so a shorter list leaves the remaining sections
			// unlabeled. Zero-percent sections are skipped before placement, so their labels stay
			// invalid.
			CircleSectionLabel circleSectionLabel = (labels == null || i > (labels.size() - 1) ? null : labels.get(i));
			float[][] sliceLinePoints = new float[2][2];
			for (int j = 1; j < polygonPointsNum; j++) {
				if (j == 1) {
					sliceLinePoints[0][0] = (float) (Math.cos(alpha) * originalRadius + centerX);
					sliceLinePoints[0][1] = (float) (Math.sin(alpha) * originalRadius + centerY);	
				} else if (j == (polygonPointsNum - 1)) {
					sliceLinePoints[1][0] = (float) (Math.cos(alpha) * originalRadius + centerX);
					sliceLinePoints[1][1] = (float) (Math.sin(alpha) * originalRadius + centerY);
				}
				
				float x = (float) (Math.cos(alpha) * radius + centerX);
				float y = (float) (Math.sin(alpha) * radius + centerY);
				polygonX[j] = x;
				polygonY[j] = y;
				
				// The label goes at the arc's midpoint, starting 10 units outside the circle and
				// pushed out by 0.3 until no line box touches the circle. The first placement also
				// marks the label valid.
				if (circleSectionLabel != null && j == (polygonPointsNum / 2)) {
					float labelCenterRadius = LABEL_CENTER_RADIUS;
					do {
						float labelCenterX = (float) (Math.cos(alpha) * (originalRadius + labelCenterRadius) + centerX);
						float labelCenterY = (float) (Math.sin(alpha) * (originalRadius + labelCenterRadius) + centerY);
						circleSectionLabel.setLabelCenterPoint(labelCenterX, labelCenterY);
						labelCenterRadius += 0.3f;
					} while (circleSectionLabel.intersects(circleShape));
				}
				alpha -= angleInterval;
				// Angles decrease, so drawing runs clockwise. The clamp keeps rounding from
				// carrying the arc past one full turn, and any extra points then repeat the final
				// one.
				alpha = Math.max(alpha, startingAngle - 2 * Math.PI);
			}
			// Undo the last step so the next section starts on this section's last point and the
			// two share an edge without a gap.
			alpha += angleInterval;
			
			/*
			 * 2nd - draw the polygon.
			 */
			contentStream.setNonStrokingColor(colors[i]);
			contentStream.fillPolygon(polygonX, polygonY);
			contentStream.stroke();
			// Only the last section gets white lines along both edges, from the center to the full
			// outer radius.
			if (sliceLastSection && i == (percentsForEachColor.length - 1)) {
				contentStream.setLineWidth(CIRCLE_SLICE_LINE_WIDTH);
				// Cap style 2 is the projecting square cap, so the white lines reach half their
				// width beyond their ends.
				contentStream.setLineCapStyle(2);
				contentStream.setStrokingColor(Color.WHITE);
				contentStream.drawLine(polygonX[0], polygonY[0], sliceLinePoints[0][0], sliceLinePoints[0][1]);
				contentStream.drawLine(polygonX[0], polygonY[0], sliceLinePoints[1][0], sliceLinePoints[1][1]);
				contentStream.stroke();
			}
		}
	
		/*
		 * 3rd - draw the percent text (if requested)
		 */
	
		if (drawLabels && labels != null) {
	
			// Only placed labels are kept, since compareTo needs a center point on both sides.
			List<CircleSectionLabel> validLabels = new ArrayList<CircleSectionLabel>();
			for (CircleSectionLabel label : labels) {
				if (label.isValidLabel) {
					validLabels.add(label);
				}
			}
			
			/*
			 * Let's include in the label list the last section sub labels as well. 
			 */
			if (subSectionLabels != null) {
				for (CircleSectionLabel label : subSectionLabels) {
					if (label.isValidLabel) {
						validLabels.add(label);
					}
				}
			}
			
			// Descending Y, then descending X, so labels are settled from the top down.
			Collections.sort(validLabels);
			
			/*
			 * At this point - let's adjust them.
			 */
			for (CircleSectionLabel label : validLabels) {
				// Each label is pushed apart from the rest until it overlaps none, then frozen, so
				// labels settled later move around it instead of shifting it again.
				List<CircleSectionLabel> otherLabels = new ArrayList<CircleSectionLabel>(validLabels);
				otherLabels.remove(label);
				while (label.isIntersectingOtherLabel(otherLabels)) {
					/*
					 * Try to move the other ones.
					 */
					for (CircleSectionLabel otherLabel : otherLabels) {				
						label.departNeighborOneStap(otherLabel);
					}
				}
				label.setStopMoving();
			}
			
			for (CircleSectionLabel label : validLabels) {
				label.drawLabel(contentStream);
			}
		}
	}

	public static class CircleSectionLabel implements Comparable<CircleSectionLabel> {

		private PDFont font;
		private float fontSize;
		private Color color;
		private List<String> lines;
		private List<Rectangle2D.Float> boundsForEachLine;
		private Point2D.Float centerPoint = null;
		private float stringHeight = CIRCLE_LABEL_STRING_HEIGHT;
		private float horizontalPaddings = CIRCLE_LABEL_PADDINGS;
		/**
		 * Depends on declaration order: horizontalPaddings must already be set, giving 3 / 3 = 1.
		 */
		private float verticalPaddings = horizontalPaddings / 3;
		private boolean isValidLabel = false;
		private boolean canMove = true;
	
		public CircleSectionLabel(Color color, String ... strings) {
			this(CIRCLE_LABEL_FONT, CIRCLE_LABEL_FONT_SIZE, color, strings);
		}
		
		public CircleSectionLabel(PDFont font, float fontSize, Color color, String ... strings) {
			this.font = font;
			this.fontSize = fontSize;
			this.color = color;
			this.lines = new ArrayList<String>(2);
			this.boundsForEachLine = new ArrayList<Rectangle2D.Float>(2);
			
			if (strings != null) {
				int index = 0;
				for (String line : strings) {
					lines.add(line);
					float stringWidth = getStringWidth(font, fontSize, line);
					float lineHeight = stringHeight + 1f;
					// Vertical padding goes only on the outer lines, and a single line, being both
					// first and last, gets it once. With the defaults, one line is 4 + 1 + 1 = 6
					// high and two lines are 6 + 6 = 12.
					boolean needVerticalPaddings = (index == 0 || index == (strings.length - 1));
					boundsForEachLine.add(new Rectangle2D.Float(0f,
							0f,
							stringWidth + horizontalPaddings * 2f,
							lineHeight + (needVerticalPaddings ? verticalPaddings : 0f)));
					index++;
				}
			}
			
			// setLabelCenterPoint stacks the bounds from the bottom up, so reversing here puts the
			// first given string on top.
			Collections.reverse(lines);
			Collections.reverse(boundsForEachLine);
		}

		/**
		 * Set the center of the box.
		 * 
		 * @param xLabelCenter
		 * @param yLabelCenter
		 */
		public void setLabelCenterPoint(float xLabelCenter, float yLabelCenter) {
			/*
			 * Set the box point.
			 */
			float totalLabelHeight = getTotalLabelHeight();
			float previousLinesRectHeight = 0f;
			float lowerLeftY = yLabelCenter - (totalLabelHeight / 2f);
			for (Rectangle2D.Float rect : boundsForEachLine) {
				rect.x = xLabelCenter - (rect.width / 2f);
				rect.y = lowerLeftY + previousLinesRectHeight;
				previousLinesRectHeight += rect.height;
			}
			
			if (this.centerPoint != null) {
				this.centerPoint.x = xLabelCenter;
				this.centerPoint.y = yLabelCenter;
			} else {
				// The first call creates the center point and marks the label valid; later calls
				// only move it.
				this.isValidLabel = true;
				this.centerPoint = new Point2D.Float(xLabelCenter, yLabelCenter);
			}
		}

		private float getTotalLabelHeight() {
			float totalHeight = 0;
			for (Rectangle2D.Float rect : boundsForEachLine) {
				totalHeight += rect.height;
			}
			return totalHeight;
		}

		public void drawLabel(PDPageContentStream contentStream) throws IOException {
			if (!this.isValidLabel) {
				return;
			}
			
			int lineIndex = 0;
			for (String line : lines) {
				contentStream.beginText();
				contentStream.setFont(font, fontSize);
				contentStream.setNonStrokingColor(color);
				Rectangle2D.Float rect = boundsForEachLine.get(lineIndex);
				float stringWidth = PDFDrawUtils.getStringWidth(font, fontSize, line);
				// Baseline sits 1 unit above the box bottom, and the text is centered horizontally
				// in its box.
				float yPos = rect.y + 1;
				contentStream.moveTextPositionByAmount(rect.x + (rect.width / 2) - (stringWidth / 2), yPos); // Start Point
				contentStream.drawString(line);
				contentStream.endText();
				lineIndex ++;
			}
		}
		
		public boolean isIntersectingOtherLabel(List<CircleSectionLabel> otherLabels) {
			for (CircleSectionLabel otherLabel : otherLabels) {
				if (isIntersectingOtherLabel(otherLabel)) {
					return true;
				}
			}
			return false;
		}	
		public boolean isIntersectingOtherLabel(CircleSectionLabel label) {
			// equals is not overridden here, so this compares identity and a label never counts as
			// intersecting itself.
			if (!this.equals(label) && intersects(label)) {
				return true;
			}
			return false;
		}
	
		private boolean intersects(CircleSectionLabel label) {
			for (Rectangle2D.Float rect : boundsForEachLine) {
				for (Rectangle2D.Float otherRect : label.boundsForEachLine) {
					if (rect.intersects(otherRect)) {
						return true;
					}
				}
			}
			
			return false;
		}
	
		public boolean intersects(Shape circleShape) {
			for (Rectangle2D.Float rect : boundsForEachLine) {
				if (circleShape.intersects(rect)) {
					return true;
				}
			}
			
			return false;
		}
		
		public boolean contains(float x, float y) {
			for (Rectangle2D.Float rect : boundsForEachLine) {
				if (rect.contains(x, y)) {
					return true;
				}
			}
			return false;
		}

		public void setStopMoving() {
			this.canMove = false;
		}
	
		public void departNeighborOneStap(CircleSectionLabel otherLabel) {
			if (this.isIntersectingOtherLabel(otherLabel)) {
				// This label moves 0.4 left when its center is at or left of the other's,
				// otherwise right. It moves 0.2 up when it sorts first, i.e. sits higher. The
				// other label moves the opposite way, and only if it has not been frozen.
				boolean thisMoveLeft = (this.centerPoint.x <= otherLabel.centerPoint.x); 
				boolean thisMoveUp = (compareTo(otherLabel) < 0);
				float horizontalDelta = 0.4f;
				float verticalDelta = 0.2f;
				float newX = this.centerPoint.x + (thisMoveLeft ? -1 * horizontalDelta : horizontalDelta);
				float newY = this.centerPoint.y + (thisMoveUp ? verticalDelta : -1 * verticalDelta);
				this.setLabelCenterPoint(newX, newY);
			
				if (otherLabel.canMove) {
					newX = otherLabel.centerPoint.x + (!thisMoveLeft ? -1 * horizontalDelta : horizontalDelta);
					newY = otherLabel.centerPoint.y + (!thisMoveUp ? verticalDelta : -1 * verticalDelta);
					otherLabel.setLabelCenterPoint(newX, newY); 
				}		
			}
		}
	
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for (String line : lines) {
					builder.append(line).append(", ");
			}
			return builder.toString();
		}
	
		/**
		 * Requires both labels to have a center point set.
		 */
		@Override
		public int compareTo(CircleSectionLabel o) {
			// Sort by descending Y, then by descending X, so we multiply by -1:
			int result = -1 * Float.compare(centerPoint.y, o.centerPoint.y);
			if (result == 0) {
				result = -1 * Float.compare(centerPoint.x, o.centerPoint.x);
			}
			return result;
		}
	}

	public static float getStringWidth(PDFont font, float fontSize, String text) {
		try {
			// PDFont widths are in thousandths of the font size, so 2000 at size 6 gives 12. An
			// IOException is printed and yields 0.
			return font.getStringWidth(text) / 1000 * fontSize;
		} catch (IOException e) {
			e.printStackTrace();
			return 0f;
		}
	}

	public static float getStringHeight(PDFont font, float fontSize) {
		/*
		 * Font height is calculated as follows:
		 * float height = (f.getFontBoundingBox().getHeight() / 1000) * fontSize;
		 */
		float height = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;
		
		// Matches only regular Helvetica; the bold label font takes the other factor.
		if (font.equals(PDType1Font.HELVETICA)) {
			height = (float) (height * 0.865);
		} else {
			height = (float) (height * 1.05);
		}
		return height;
	}

	/**
	 * Draw a circle that is collored acording to percentsForEachColor[]. 1st
	 * value is dedicated to the lowest color. values can be less than 100, in
	 * such a case a <b>non stroking</b> color will be selected at the end.
	 * 
	 * @param contentStream
	 * @param centerX
	 *            - center X.
	 * @param centerY
	 *            - center Y.
	 * @param radius
	 *            - circle radius.
	 * @param percentsForEachColor
	 *            - percent of each color section.
	 * @param colors
	 *            - colors array that match the values in percentsForEachColor[].
	 * @param sliceLineColor
	 *            - the color of the slices' lines.
	 * @param sliceLineSize
	 *            - the width of the slices' lines.
	 * @param mininmumSliceAngle
	 *            - the minimum angle (in rads) so that a slice line will be drawn.
	 * @throws IOException
	 */
	public static void drawSlicedColorCircle(PDPageContentStream contentStream, float centerX, float centerY, float radius,
			float[][] percentsForEachColor, Color[] colors,
			Color sliceLineColor, float sliceLineSize, double mininmumSliceAngle) throws IOException {
	
		contentStream.setLineWidth(sliceLineSize);
		contentStream.setLineCapStyle(2);
	
		final int pointsOnCircle = 300;
		// Drawing starts at π/2 and runs clockwise in steps of 2π / 300.
		final double startingAngle = Math.PI / 2;
		final double angleInterval = (2 * Math.PI) / pointsOnCircle;
	
		/*
		 * Define array of points.
		 */
		float[] polygonX;
		float[] polygonY;
	
		double alpha = startingAngle;
		// Each row holds the slices of one color, and every slice in a row takes
		// colors[elementIndex].
		for (int elementIndex = 0; elementIndex < percentsForEachColor.length; elementIndex++) {
			float[] currentColorPercents = percentsForEachColor[elementIndex];
			/*
			 *  Merge slices that have the same color (if at least one section size is too 
			 *  small to be presented.
			 */
			currentColorPercents = mergeTooSmallSlices(currentColorPercents, pointsOnCircle, mininmumSliceAngle, angleInterval);
			
			// Indices here refer to the merged slices, which can be fewer than the row's values.
			for (int i = 0; i < currentColorPercents.length; i++) {
				float currentPercent = currentColorPercents[i];
				
				if (currentPercent == 0) {
					continue;
				}
				
				double startAngle = alpha;
				float circlePointsForPolygon = Math.max(1, (pointsOnCircle * currentPercent / 100f));
				// Only the very last slice of the last row is stretched to close the circle.
				if (elementIndex == percentsForEachColor.length - 1 && i == currentColorPercents.length - 1) {
					double endingAngle = startingAngle - 2 * Math.PI;
					int intervalsNeeded = (int) Math.abs((endingAngle - startAngle) / angleInterval) + 1;
					circlePointsForPolygon = Math.max(circlePointsForPolygon, intervalsNeeded);
				}
				
				int polygonPointsNum = Math.round(2 + circlePointsForPolygon);
				polygonX = new float[polygonPointsNum];
				polygonY = new float[polygonPointsNum];
				polygonX[0] = centerX;
				polygonY[0] = centerY;
	
				for (int j = 1; j < polygonPointsNum; j++) {
					float x = (float) (Math.cos(alpha) * radius + centerX);
					float y = (float) (Math.sin(alpha) * radius + centerY);
					polygonX[j] = x;
					polygonY[j] = y;
					alpha -= angleInterval;
					alpha = Math.max(alpha, startingAngle - 2 * Math.PI);
				}
	
				alpha += angleInterval;
	
				// Negative because angles decrease; its absolute value is compared with the
				// minimum.
				double sliceAngle = alpha - startAngle;
				
				/*
				 * To the polygon.
				 */
				contentStream.setNonStrokingColor(colors[elementIndex]);
				contentStream.setStrokingColor(colors[elementIndex]);
				contentStream.fillPolygon(polygonX, polygonY);
				contentStream.drawPolygon(polygonX, polygonY);
				
				double absoluteAngle = Math.abs(sliceAngle);
	
				contentStream.setStrokingColor(sliceLineColor);
				// Wide enough slices get a line at their start edge, plus one at the end edge for
				// the row's last slice. Narrower ones draw only the row boundaries: the start of
				// the first slice and the end of the last.
				if (absoluteAngle >= mininmumSliceAngle) {
					// A full-circle slice has no edges; continue also skips the stroke.
					if (currentPercent == 100) {
						/* 
						 * no gaps required, already we change the bg color
						 */
						continue;
					}
					contentStream.drawLine(polygonX[0], polygonY[0], polygonX[1], polygonY[1]);
					if (i == currentColorPercents.length - 1) {
						contentStream.drawLine(polygonX[0], polygonY[0], polygonX[polygonPointsNum - 1], polygonY[polygonPointsNum - 1]);	
					}
				} else {
					if (i == 0) {
						contentStream.drawLine(polygonX[0], polygonY[0], polygonX[1], polygonY[1]);
					} else if (i == (currentColorPercents.length - 1)) {
						contentStream.drawLine(polygonX[0], polygonY[0], polygonX[polygonPointsNum - 1], polygonY[polygonPointsNum - 1]);	
					}				
				}
				
				contentStream.stroke();
			}
		}
	}

	/**
	 * This function will merge a list of colors so that no one will be too small to be presented.
	 * 
	 * @param currentColorPercents
	 * @param pointsOnCircle
	 * @param mininmumSliceAngle
	 * @param angleInterval
	 * @return
	 */
	private static float[] mergeTooSmallSlices(float[] currentColorPercents, int pointsOnCircle, double mininmumSliceAngle,
			double angleInterval) {
		
		List<Float> shrinkedList = new LinkedList<>();
		
		float accumulatedPercentSoFar = 0;
		
		// A slice whose rounded point count spans less than the minimum angle is held back and
		// added to the next slice that is wide enough. With a minimum of 0.1 rad, {0.5, 0.5, 10}
		// becomes {11}, since 0.5% rounds to 2 points, about 0.042 rad.
		for (float currentPercent : currentColorPercents) {
			
			float circlePointsForPolygon = Math.max(1, (pointsOnCircle * currentPercent / 100f));
			
			int polygonPointsNum = Math.round(circlePointsForPolygon);
			double totalAngleForPolygon = polygonPointsNum * angleInterval;
			if (totalAngleForPolygon >= mininmumSliceAngle) {
				shrinkedList.add(accumulatedPercentSoFar + currentPercent);
				accumulatedPercentSoFar = 0;
			} else {
				accumulatedPercentSoFar += currentPercent;
			}
		}	
		
		// A trailing remainder becomes its own slice, raised to the percent matching the minimum
		// angle; for 0.1 rad that is about 1.59%. Empty input returns an empty array.
		if (accumulatedPercentSoFar > 0) {
			/*
			 * Make sure that the lowerbound is not too small to be presented:
			 */
			double minimumPointsForPolygonForMinimumSliceAngle = mininmumSliceAngle / angleInterval;
			float minimumPercentForMinimumSliceAngle = (float) (minimumPointsForPolygonForMinimumSliceAngle / pointsOnCircle) * 100f;
			shrinkedList.add(Math.max(minimumPercentForMinimumSliceAngle, accumulatedPercentSoFar));
		}
		
		float[] shrinkedArray = new float[shrinkedList.size()];
		int index = 0;
		for (Float percent : shrinkedList) {
			shrinkedArray[index++] = percent;
		}

		return shrinkedArray;
	}

	public static void drawRoundRect(PDPageContentStream contentStream, float lowerLeftX, float lowerLeftY, final float width,
			final float height) throws IOException {
	
		// Corners are cut 5 units in; width or height below 10 makes the straight edges run
		// backwards.
		final int curveLength = 5;
	
		float lowerLineEndX = lowerLeftX + width - curveLength;
		/*
		 * 1 - Draw lower line + bezier.
		 */
		contentStream.addLine(lowerLeftX + curveLength, lowerLeftY, lowerLineEndX, lowerLeftY);
		float rightLineStartY = lowerLeftY + curveLength; 
		// Both control points sit on the square corner, so each corner curves from one straight
		// edge's end to the next one's start.
		contentStream.addBezier312(lowerLeftX + width, lowerLeftY, lowerLeftX + width, lowerLeftY, lowerLeftX + width, rightLineStartY);
		float rightLineEndY = lowerLeftY + height - curveLength;
		/*
		 * 2 - Draw right line + bezier.
		 */
		contentStream.addLine(lowerLeftX + width, rightLineStartY, lowerLeftX + width, rightLineEndY);
		contentStream.addBezier312(lowerLeftX + width, lowerLeftY + height, lowerLeftX + width, lowerLeftY + height, lowerLineEndX, lowerLeftY + height);
		/*
		 * 3 - Draw upper line + bezier.
		 */
		contentStream.addLine(lowerLineEndX, lowerLeftY + height, lowerLeftX + curveLength, lowerLeftY + height);
		contentStream.addBezier312(lowerLeftX, lowerLeftY + height, lowerLeftX, lowerLeftY + height, lowerLeftX, rightLineEndY);
		/*
		 * 4 - Draw left line + bezier.
		 */
		contentStream.addLine(lowerLeftX, rightLineEndY, lowerLeftX, rightLineStartY);
		contentStream.addBezier312(lowerLeftX, lowerLeftY, lowerLeftX, lowerLeftY, lowerLeftX + curveLength, lowerLeftY);
		
		// The path is only stroked, never filled.
		contentStream.stroke();
	}

	public static void drawSplitBox(PDPageContentStream contentStream, float lowerLeftX, float lowerLeftY, float boxSize, Color boxLeftColor, Color boxRightColor)
			throws IOException {
		contentStream.setNonStrokingColor(boxLeftColor);
		// Upper-left triangle: top-left, top-right, bottom-left.
		float[] triangleXPos = new float[] { lowerLeftX, lowerLeftX + (boxSize), lowerLeftX };
		float[] triangleYPos = new float[] { lowerLeftY + (boxSize), lowerLeftY + (boxSize), lowerLeftY };
		contentStream.fillPolygon(triangleXPos, triangleYPos);
		contentStream.stroke();
	
		contentStream.setNonStrokingColor(boxRightColor);
		// Reusing the arrays and moving only the first vertex to bottom-right gives the
		// lower-right triangle, split along the same diagonal.
		triangleXPos[0] = lowerLeftX + (boxSize);
		triangleYPos[0] = lowerLeftY;
		contentStream.fillPolygon(triangleXPos, triangleYPos);
	
		contentStream.stroke();
	}

}
