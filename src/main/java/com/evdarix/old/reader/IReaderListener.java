/*
 * Callbacks the reader sends for page, font size and paragraph changes, and for finishing.
 */
package com.evdarix.old.reader;

public interface IReaderListener
{


    public void onChangePage(int page);


    public void onChangeFontSize(float fontSize);


    public void onChangeParagraph(int paragraphId);


    public void onFinish();


}
