/*
 * Callbacks a reader activity sends back: page changes, zoom changes and finish.
 */
package com.evdarix.plugin.reader;

public interface IReaderAppListener 
{
	public void onChangePosition(int pageno);
	public void onChangeZoom(float zoomFactor);
	public void onFinish();
}
