/*
 * Groups four ThresholdLists (the current state and the states 3, 6 and 12 months ahead) together
 * with an object count.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model;

public class ThresholdContainer
{
	private int numberOfObjects;
	private ThresholdLists currentState;
	private ThresholdLists next3Months;
	private ThresholdLists next6Months;
	private ThresholdLists next12Months;

	public ThresholdContainer(int numberOfObjects)
	{
		// All four lists are created here, so the getters never return null, and callers fill them
		// through the returned objects.
		currentState = new ThresholdLists();
		next3Months = new ThresholdLists();
		next6Months = new ThresholdLists();
		next12Months = new ThresholdLists();

		setNumberOfObjects(numberOfObjects);
	}

	public ThresholdContainer()
	{
		// Stores -1 as the count until setNumberOfObjects is called.
		this(-1);
	}

	public void setNumberOfObjects(int numberOfObjects)
	{
		this.numberOfObjects = numberOfObjects;
	}

	public int getNumberOfObjects()
	{
		return numberOfObjects;
	}

	public ThresholdLists getCurrentState()
	{
		return currentState;
	}

	public ThresholdLists getNext3Months()
	{
		return next3Months;
	}

	public ThresholdLists getNext6Months()
	{
		return next6Months;
	}

	public ThresholdLists getNext12Months()
	{
		return next12Months;
	}
}
